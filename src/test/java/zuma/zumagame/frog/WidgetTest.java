/*
 * Checks the home-screen widget. Two widgets are made from R.layout.widget, and a click on each
 * one's widgetBtn must start MainActivity. Afterwards, a PendingIntent for MainActivity's launcher
 * intent must already exist.
 */
package zuma.zumagame.frog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Test
	public void everyWidgetsButtonOpensTheGame() {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		for (int id : shadowOf(manager).createWidgets(Widget.class, R.layout.widget, 2)) {
			shadowOf(manager).getViewFor(id).findViewById(R.id.widgetBtn).performClick();
			// getNextStartedActivity consumes one intent per call, so each pass checks its own
			// widget's click.
			assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// Android 12 and newer refuse a PendingIntent that sets neither FLAG_IMMUTABLE nor FLAG_MUTABLE.
		Intent open = new Intent("android.intent.action.MAIN").setClass(app, MainActivity.class).addCategory("android.intent.category.LAUNCHER");
		// FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so this
		// passes only if the widget created one.
		assertNotNull(PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
	}
}
