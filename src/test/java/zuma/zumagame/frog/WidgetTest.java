package zuma.zumagame.frog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;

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
			assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
