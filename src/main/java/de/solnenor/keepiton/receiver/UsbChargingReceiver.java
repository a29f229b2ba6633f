/*
 * Starts the Screen service when external power connects and stops it when power disconnects,
 * acting only while the USB charging setting is on.
 */
package de.solnenor.keepiton.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.settings.Settings;

public class UsbChargingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = new Settings(context);

        if(settings.getUsbCharging()) {
            if (intent != null && intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                // The start intent carries two boolean extras, both true; UsbUmsReceiver sends the
                // same pair.
                context.startService(new Intent(context, Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true)
                        .putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
            } else if (intent != null && intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                // This stops the service on disconnect, whatever started it.
                context.stopService(new Intent(context, Screen.class));
            }
        }
    }
}
