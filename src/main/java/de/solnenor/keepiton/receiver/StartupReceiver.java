/*
 * Reacts to any broadcast it receives, whatever the action, by logging the action and starting the
 * app's services from stored settings. ReceiverService starts when at least one of six trigger
 * settings is on. Screen starts, flagged with SERVICE_STARTED, only when autostart is on. One
 * broadcast can start both.
 */
package de.solnenor.keepiton.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import de.solnenor.keepiton.service.ReceiverService;
import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.settings.SettingsStore;

public class StartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("keepiton", "Action: " + intent.getAction());
        SettingsStore settings = new SettingsStore(context);
        if (settings.isHeadset() || settings.isBluetooth() || settings.isUsbData() || settings.isUsbCharging() || settings.isSamsungDeX() || settings.isEnableOnScreenOn()) {
            // From Android O a background start has to be a foreground-service start. Each setting
            // in the check above adds text in ReceiverService.buildNotification, so that
            // notification is non-null here and the service reaches startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, ReceiverService.class));
            } else {
                context.startService(new Intent(context, ReceiverService.class));
            }
        }
        if (settings.isAutostart()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true));
            } else {
                context.startService(new Intent(context, Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true));
            }
        }
    }

}
