/*
 * Provides a home-screen widget that toggles the Screen service and shows whether it is running. A
 * click fires a toggle broadcast that onReceive handles: if the service is running it stops it,
 * otherwise it applies the saved language and starts it, as a foreground service from API 26 on.
 * Whatever the intent, onReceive then broadcasts a refresh inside the app and redraws every widget
 * of this provider through updateAllWidgets, which picks the on or off light from the live service
 * state. getPendingIntentFlags is a shared helper for building pending intents across Android
 * versions.
 */
package de.solnenor.keepiton.widget;

import android.app.PendingIntent;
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
import de.solnenor.keepiton.service.ReceiverService;
import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.settings.SettingsStore;

import app.util.AppUtils;

public class ScreenOn extends AppWidgetProvider {

    /**
     * Simple class names of the services, exposed as public constants.
     */
    public final static String screenServiceName = Screen.class.getSimpleName();
    public final static String torchServiceName = de.solnenor.keepiton.service.Torch.class.getSimpleName();
    public final static String receiverServiceName = ReceiverService.class.getSimpleName();

    /**
     * Above API 30, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added there.
     * Older versions get only FLAG_UPDATE_CURRENT.
     */
    public static int getPendingIntentFlags() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private void updateWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Only the ids of this provider are fetched, so the redraw never touches the torch
        // widgets.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ScreenOn.class));
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, ScreenOn.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // One RemoteViews object is reused for all ids, so every instance shows the same state.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        for (int appWidgetId : allWidgetIds) {
            views.setOnClickPendingIntent(R.id.toggle, AppUtils.toggleBroadcastIntent(context));
            // The light reflects whether the service is running at the moment of the redraw, not a
            // stored flag.
            if (AppUtils.isScreenServiceRunning(context)) {
                views.setViewVisibility(R.id.led_off, View.GONE);
                views.setViewVisibility(R.id.led_on, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.led_off, View.VISIBLE);
                views.setViewVisibility(R.id.led_on, View.GONE);
            }
            try {
                // A failing update is ignored so that the remaining widgets are still redrawn.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removing any single instance stops the service, even when other instances remain on the
        // home screen.
        context.stopService(new Intent(context, Screen.class));
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, R.id.widget);
        for (int appWidgetId : appWidgetIds) {
            appWidgetHost.deleteAppWidgetId(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance is removed.
        context.stopService(new Intent(context, Screen.class));
        updateWidgets(context);
    }

    @Override
    public void onEnabled(Context context) {
        updateWidgets(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.example.keepiton.TOGGLE".equals(action)) {
            if (AppUtils.isScreenServiceRunning(context)) {
                context.stopService(new Intent(context, Screen.class));
                // From API 30 this asks the system to close open dialogs, and any failure of that
                // broadcast is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    } catch (Throwable ignore) {
                    }
                }
            } else {
                // The locale is applied first so that text the service shows uses the saved
                // language.
                AppUtils.setAppLocale(context, new SettingsStore(context).getLanguage());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a background start must go through startForegroundService, after
                    // which the service has to call startForeground promptly. The extra marks the
                    // start as coming from the widget.
                    context.startForegroundService(new Intent(context, Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true));
                } else {
                    context.startService(new Intent(context, Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true));
                }
            }
        }
        // Runs for every received intent, not just the toggle. From API 26 the broadcast is limited
        // to this package, so it reaches the settings screen's runtime receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.sendBroadcast(new Intent("com.example.keepiton.REFRESH").setPackage(context.getPackageName()));
        } else {
            context.sendBroadcast(new Intent("com.example.keepiton.REFRESH"));
        }
        // The redraw runs after every intent, so the light matches the new service state.
        updateWidgets(context);
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The passed ids are ignored, and every instance of this provider is redrawn.
        updateAllWidgets(context);
    }
}
