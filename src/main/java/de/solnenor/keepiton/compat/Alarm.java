/*
 * Schedules a pending intent to fire at an exact time through the system alarm service.
 */
package de.solnenor.keepiton.compat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class Alarm {


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static void setExact(Context context, long time, PendingIntent operation) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP treats time as epoch milliseconds and wakes a sleeping device.
        am.setExact(AlarmManager.RTC_WAKEUP, time, operation);
    }
}
