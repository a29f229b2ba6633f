/*
 * Starts the Screen service on USB mass-storage connect and stops it on disconnect, acting only
 * while the USB data setting is on.
 */
package de.solnenor.keepiton.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.settings.Settings;

public class UsbUmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = new Settings(context);

        if(settings.getUsbData()) {
            // The connect and disconnect actions are matched as literal strings; any other action
            // does nothing.
            if (intent != null && intent.getAction().equals("android.intent.action.UMS_CONNECTED")) {
                context.startService(new Intent(context, Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true)
                        .putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
            } else if (intent != null && intent.getAction().equals("android.intent.action.UMS_DISCONNECTED")) {
                // This stops the service even if another trigger started it.
                context.stopService(new Intent(context, Screen.class));
            }
        }
    }
}
