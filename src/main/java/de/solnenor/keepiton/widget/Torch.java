/*
 * Provides a home-screen widget that toggles the torch service and shows whether it is running. A
 * click sends the torch broadcast, and onReceive then stops the service if it is running, or
 * otherwise applies the saved language and starts it. After any intent, every torch widget is
 * redrawn by updateAllWidgets, which reads the live service state to choose the on or off light.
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
import de.solnenor.keepiton.settings.SettingsStore;

import app.util.AppUtils;

public class Torch extends AppWidgetProvider {

    private void refreshWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Only this provider's ids are fetched, so the screen widgets are left alone.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Torch.class));
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, Torch.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // One RemoteViews object built from the torch layout is shared by every instance.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.torch);
        for (int appWidgetId : allWidgetIds) {
            views.setOnClickPendingIntent(R.id.toggle, AppUtils.torchBroadcastIntent(context));
            // The light follows whether the service is running right now.
            if (AppUtils.isTorchServiceRunning(context)) {
                views.setViewVisibility(R.id.led_off, View.GONE);
                views.setViewVisibility(R.id.led_on, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.led_off, View.VISIBLE);
                views.setViewVisibility(R.id.led_on, View.GONE);
            }
            try {
                // A failed update is skipped so that the loop still reaches the other widgets.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Deleting any instance stops the torch service, even if other torch widgets remain.
        context.stopService(new Intent(context, de.solnenor.keepiton.service.Torch.class));
        AppWidgetHost appWidgetHost = new AppWidgetHost(context, R.id.torch);
        for (int appWidgetId : appWidgetIds) {
            appWidgetHost.deleteAppWidgetId(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last torch widget is removed.
        context.stopService(new Intent(context, de.solnenor.keepiton.service.Torch.class));
        refreshWidgets(context);
    }

    @Override
    public void onEnabled(Context context) {
        refreshWidgets(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.example.keepiton.TORCH".equals(action)) {
            if (AppUtils.isTorchServiceRunning(context)) {
                context.stopService(new Intent(context, de.solnenor.keepiton.service.Torch.class));
                // From API 30 a request to close open dialogs is sent, and any error from it is
                // ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    } catch (Throwable ignore) {
                    }
                }
            } else {
                // The saved language is applied before the service starts so that its text is
                // localized.
                AppUtils.setAppLocale(context, new SettingsStore(context).getLanguage());
                Intent intentService = new Intent(context, de.solnenor.keepiton.service.Torch.class).putExtra("com.example.keepiton.SERVICE_STARTED", true);
                // API 26 and later require a foreground start for a service launched from a
                // broadcast receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentService);
                } else {
                    context.startService(intentService);
                }
            }
        }
        // Runs for every intent, so the widgets match the service state after a toggle.
        refreshWidgets(context);
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Redraws all torch widgets regardless of the ids passed in.
        updateAllWidgets(context);
    }
}
