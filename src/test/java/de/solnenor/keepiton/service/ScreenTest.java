/*
 * Runs the Screen service itself and checks what it holds and shows: the wake lock's level, the
 * foreground notification and its actions, the on and off toasts, the timeout alarm with its Wi-Fi
 * switch-off, and the stops on screen-off and low battery. Each test writes its preferences first
 * and then starts Screen through start() with the STARTED extra.
 */
package de.solnenor.keepiton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.solnenor.keepiton.AppTest;
import de.solnenor.keepiton.app.ScreenOnApplication;

public class ScreenTest extends AppTest {

    /**
     * Mask of the two screen lock levels: SCREEN_BRIGHT_WAKE_LOCK is 0x0a and SCREEN_DIM_WAKE_LOCK
     * is 0x06, so the mask is 0x0e and clears other bits such as ACQUIRE_CAUSES_WAKEUP.
     */
    private static final int LEVELS = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.SCREEN_DIM_WAKE_LOCK;

    /**
     * Builds and creates the service, then sends start id 1 with the STARTED extra.
     */
    private ServiceController<Screen> start() {
        return Robolectric.buildService(Screen.class, new Intent(app, Screen.class).putExtra(STARTED, true))
                .create().startCommand(0, 1);
    }

    /**
     * Reads the private mFlags by reflection and keeps only the level. For example, a bright lock
     * with the wakeup flag, 0x1000000a, gives 0x0a.
     */
    private static int level(PowerManager.WakeLock lock) {
        return (int) ReflectionHelpers.getField(lock, "mFlags") & LEVELS;
    }

    @Test
    public void keepsTheScreenBrightWithItsNotificationUntilDestroyed() {
        set("mode", "10");
        set("showToast", true);
        // Mode "10" with showToast gives a bright lock and the "Screen stays on" toast.
        ServiceController<Screen> screen = start();

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, level(lock));
        Notification notification = shadowOf(screen.get()).getLastForegroundNotification();
        assertEquals("Keep It On", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Disable", notification.actions[0].title.toString());
        assertEquals("Settings", notification.actions[1].title.toString());
        assertEquals("Screen stays on", ShadowToast.getTextOfLatestToast());

        // Destroying the service releases the lock and shows the second toast.
        screen.destroy();
        assertFalse(lock.isHeld());
        assertEquals("Screen may turn off again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dimsByDefaultAndItsDisableActionStopsIt() {
        ServiceController<Screen> screen = start();
        // With mode unset, the lock is dim.
        assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, level(ShadowPowerManager.getLatestWakeLock()));

        Notification notification = shadowOf(screen.get()).getLastForegroundNotification();
        Intent disable = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // The intent of the disable action, sent back as start command 2, makes Screen stop
        // itself.
        screen.withIntent(disable).startCommand(0, 2);
        assertTrue(shadowOf(screen.get()).isStoppedBySelf());
    }

    @Test
    public void timeoutAlarmStopsItAndTurnsWifiOff() {
        set("timeout", "15");
        set("turnOffWifi", true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        long before = System.currentTimeMillis();
        ServiceController<Screen> screen = start();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The timeout is in minutes: "15" becomes 15 * 60000 = 900000 ms, and the alarm must fall
        // between the start time plus that and now plus that.
        assertTrue(alarm.triggerAtTime >= before + 15 * 60000L && alarm.triggerAtTime <= System.currentTimeMillis() + 15 * 60000L);

        // Firing the alarm and idling lets the service react: it stops itself and Wi-Fi ends up
        // off.
        alarms.fireAlarm(alarm);
        idle();
        assertTrue(shadowOf(screen.get()).isStoppedBySelf());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void screenOffAndLowBatteryStopItWhenSet() {
        set("disableOnScreenOff", true);
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen off gives exactly one stop request, as the null that follows shows.
        assertEquals(Screen.class.getName(), target(nextStopped()));
        assertNull(nextStopped());

        // Low battery also stops Screen, with only disableOnScreenOff set.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertEquals(Screen.class.getName(), target(nextStopped()));
    }

    @Test
    public void aRestartShowsNeitherToast() {
        set("showToast", true);
        ServiceController<Screen> screen = start();
        // Setting the flag before destroy skips the off toast for that one destroy, and the
        // service clears the flag again.
        ScreenOnApplication.suppressDisableToast = true;
        screen.destroy();
        assertEquals("Screen stays on", ShadowToast.getTextOfLatestToast());
        assertFalse(ScreenOnApplication.suppressDisableToast);

        Robolectric.buildService(Screen.class, new Intent(app, Screen.class).putExtra(STARTED, true)
                .putExtra("com.example.keepiton.NO_TOAST", true)).create().startCommand(0, 1);
        // NO_TOAST suppresses the on toast, so only the first start's toast is counted.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
