/*
 * Home-screen widget provider that, on each update, gives every listed widget instance the same
 * layout. Its button launches MainActivity as the launcher would.
 */
package zuma.zumagame.frog;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider{

	/**
	 * Errors are logged and swallowed so a failed update does not crash the provider.
	 */
	@Override
	public void onUpdate(Context context,AppWidgetManager appWidgetManager,int [] appWidgetIds)
	{
		try
		{
			updateWidget(context,appWidgetManager,appWidgetIds);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * One RemoteViews and one PendingIntent are built and pushed to every id; an empty id array
	 * updates nothing.
	 */
	static void updateWidget(Context context,AppWidgetManager appWidgetManager,int []appWidgetIds)
	{
		RemoteViews views =  new RemoteViews(context.getPackageName(), R.layout.widget);
		Intent intent = new Intent(Intent.ACTION_MAIN);			
		intent.setClass(context, MainActivity.class);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The game opens from the widget without the usual activity transition animation.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Request code 0 with an identical intent resolves to the same pending intent on every
		// update; FLAG_IMMUTABLE stops the receiver from altering it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widgetBtn, pendingIntent);
		int len = appWidgetIds.length;
		for(int i=0;i<len;i++)
		{
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}
	
	
}
