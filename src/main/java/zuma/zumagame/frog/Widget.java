package zuma.zumagame.frog;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget whose button opens MainActivity.
 */
public class Widget extends AppWidgetProvider{

	/**
	 * Errors are logged and swallowed so a failed update does not crash the provider.
	 */
	@Override
	public void onUpdate(Context context,AppWidgetManager appwidgetmanager,int [] appwidgetid)
	{
		try
		{
			updateWidget(context,appwidgetmanager,appwidgetid);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * One RemoteViews instance with the same click intent is applied to every widget id.
	 */
	static void updateWidget(Context context,AppWidgetManager appwidgetmanager,int []appwidgetids)
	{
		RemoteViews views =  new RemoteViews(context.getPackageName(), R.layout.widget);
		Intent intent = new Intent("android.intent.action.MAIN");			
		intent.setClass(context, MainActivity.class);
		intent.addCategory("android.intent.category.LAUNCHER");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		PendingIntent pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widgetBtn, pendingintent);
		int len = appwidgetids.length;
		for(int i=0;i<len;i++)
		{
			appwidgetmanager.updateAppWidget(appwidgetids[i], views);
		}
	}
	
	
}
