/*
 * Schedules an exact, device-waking alarm at a wall-clock time in milliseconds, and silently does
 * nothing when no alarm service is available.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

abstract public class AlarmUtils {

    public static void setExactAlarm(Context context, long time, PendingIntent operation) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, operation);
        }
    }

}
