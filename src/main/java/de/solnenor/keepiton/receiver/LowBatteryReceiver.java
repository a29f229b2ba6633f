/*
 * Stops the Screen service when the system reports low battery, but only if the user turned that
 * option on in Settings.
 */
package de.solnenor.keepiton.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.settings.Settings;

public class LowBatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = new Settings(context);

        // A null intent or any other action leaves the service running.
        if(settings.getDisableOnLowBattery() && intent != null && intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            context.stopService(new Intent(context, Screen.class));
        }
    }
}
