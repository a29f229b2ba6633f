/*
 * Widget provider that shows whether the torch service runs and toggles it. A tap sends the toggle
 * broadcast. onReceive stops the service if it is running and starts it otherwise, then redraws
 * every instance with led_on or led_off shown according to the running state at that moment.
 * Deleting or disabling widgets stops the service.
 */
package de.solnenor.keepiton.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import de.solnenor.keepiton.R;
import de.solnenor.keepiton.settings.Settings;

import app.util.AppUtils;

public class TorchFront extends AppWidgetProvider {

	/**
	 * onUpdate ignores the ids passed in, so this just routes to updateViews, which looks the ids
	 * up again.
	 */
	private void refreshWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TorchFront.class));
	    this.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * One RemoteViews is filled and pushed to each widget id. A failure for one widget is
	 * swallowed so the others still update.
	 */
	public static void updateViews(Context context) {	
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				context.getPackageName(), TorchFront.class.getName()));
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.torch);
		for (int widgetId : appWidgetIds) {
			updateViews.setOnClickPendingIntent(R.id.toggle, 
					AppUtils.torchFrontBroadcastIntent(context));
			if (AppUtils.isTorchFrontServiceRunning(context)) {
				updateViews.setViewVisibility(R.id.led_off, View.GONE);
				updateViews.setViewVisibility(R.id.led_on, View.VISIBLE);
			} else {
				updateViews.setViewVisibility(R.id.led_off, View.VISIBLE);
				updateViews.setViewVisibility(R.id.led_on, View.GONE);
			}
			try { appWidgetManager.updateAppWidget(widgetId, updateViews); } catch (Exception e) {}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		context.stopService(new Intent(context, de.solnenor.keepiton.service.TorchFront.class));
		AppWidgetHost host = new AppWidgetHost(context, R.id.torch);
		for (int appWidgetId : appWidgetIds) {
			host.deleteAppWidgetId(appWidgetId);
		}
	    super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		context.stopService(new Intent(context, de.solnenor.keepiton.service.TorchFront.class));
		this.refreshWidgets(context);
	}
	
	@Override
	public void onEnabled(Context context) {
		this.refreshWidgets(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    if ("de.solnenor.keepiton.TORCHFRONT".equals(intent.getAction())) {
	        // Running means stop, otherwise start. On API 30+ a close-system-dialogs broadcast
	        // follows the stop, and any throwable from it is ignored.
	        if (AppUtils.isTorchFrontServiceRunning(context)) {
	        	context.stopService(new Intent(context, de.solnenor.keepiton.service.TorchFront.class));
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
	        		try {
	        			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	        		} catch (Throwable e) {
	        		}
	        	}
	        } else {
	        	// The stored language is applied before starting. On API 26+ the service is
	        	// started as a foreground service, which its onStartCommand satisfies by calling
	        	// startForeground.
	        	AppUtils.setAppLocale(context, new Settings(context).getLanguage());
				Intent startIntent = new Intent(context, de.solnenor.keepiton.service.TorchFront.class)
						.putExtra("de.solnenor.keepiton.SERVICE_STARTED", true);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					context.startForegroundService(startIntent);
				} else {
					context.startService(startIntent);
				}
	        }
	    }

	    // Runs for every intent received, including standard widget broadcasts, so the widget
	    // shows the running state as of now.
	    this.refreshWidgets(context);
	    
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {		
		TorchFront.updateViews(context);
	}
	
}
