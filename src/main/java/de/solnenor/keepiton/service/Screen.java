/*
 * Keeps the screen awake by holding a bright or dim screen wake lock for as long as this started
 * service lives. Start commands carrying the SERVICE_STARTED extra call startKeepOn. That method
 * may promote the service to the foreground, takes a fresh wake lock, and, unless the start came
 * from USB, sets the optional timeout alarm and the screen-off and low-battery receivers. The
 * alarm, screen-off and low-battery paths all end by stopping the service. onDestroy undoes each
 * registration that its flag records, releases the lock, restores the saved display timeout in
 * compatibility mode, and refreshes the widget and tile.
 */
package de.solnenor.keepiton.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

import android.support.v4.app.NotificationCompat;

import app.alarm.AlarmUtils;
import de.solnenor.keepiton.R;
import de.solnenor.keepiton.app.ScreenOnApplication;
import de.solnenor.keepiton.settings.SettingsStore;
import de.solnenor.keepiton.widget.ScreenOn;
import app.util.AppUtils;

public class Screen extends Service {

    private SettingsStore settings;

    private NotificationManager notificationManager;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private AlarmManager alarmManager;

    /**
     * Created fresh by each startKeepOn that has a timeout. It is registered only while
     * alarmRegistered is true, and onDestroy unregisters it.
     */
    private Screen.WifiAlarmReceiver alarmReceiver = null;
    /**
     * Built once in onCreate as a broadcast for the same action that alarmReceiver filters on.
     * Scheduling, cancelling and delivery therefore all refer to this one PendingIntent.
     */
    private PendingIntent alarmIntent = null;
    private boolean alarmRegistered = false;

    /**
     * Refreshed from the USB extra on every start that has a non-null intent. It decides both the
     * wake-up flag and the early return in startKeepOn.
     */
    private boolean startedByUsb = false;

    private ScreenOffReceiver screenOffReceiver = null;
    private BatteryLowReceiver batteryLowReceiver = null;
    /**
     * These guards keep repeated start commands from registering a receiver twice. They also let
     * onDestroy unregister only what was actually registered.
     */
    private boolean screenReceiverRegistered = false;
    private boolean batteryReceiverRegistered = false;

    /**
     * Runs on every start with the SERVICE_STARTED extra, so each step must tolerate being
     * repeated: the lock is replaced, the alarm receiver is re-registered, and the other receivers
     * are guarded by flags.
     */
    private void startKeepOn() {
        // From Android O onward the service is always put in the foreground with notification id
        // 1. On older versions this happens only when the setting asks for it.
        if (settings.isCheckBoxStartForeground() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, buildNotification());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && (settings.isHeadset() || settings.isBluetooth() || settings.isDisableOnScreenOff())) {

                // ReceiverService builds this extra notification and may return null, in which
                // case nothing is posted. It uses id 100 so it does not replace the foreground
                // notification with id 1.
                Notification notification = ReceiverService.buildNotification(getApplicationContext());
                if (notification != null) {
                    notificationManager.notify(100, notification);
                }
            }
        }

        AppUtils.updateScreenOnWidget(getApplicationContext());

        AppUtils.setAppLocale(getApplicationContext(), settings.getLanguage());

        int wakeLockFlags;

        // mode 10 keeps the screen bright, any other mode dims it
        if (settings.getMode() == de.solnenor.keepiton.settings.Settings.MODE_BRIGHT) {
            // ON_AFTER_RELEASE keeps the screen on briefly after the lock is released, instead of
            // letting it turn off at once.
            wakeLockFlags = PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
        } else {
            wakeLockFlags = PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK;
        }

        if (this.startedByUsb) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, rather than
            // only keeping an already lit screen on.
            wakeLockFlags = wakeLockFlags | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        }

        // A further start replaces the lock, so onDestroy releases the only one held.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = powerManager.newWakeLock(wakeLockFlags, "keepiton:wakelocktag");
        if (wakeLock != null) {
            wakeLock.acquire();
        }

        if (this.startedByUsb) {
            // started by USB: only the wake lock is needed
            return;
        }

        // The timeout is in minutes, and zero means no automatic stop. Any previous alarm receiver
        // is unregistered before a new one is registered, so exactly one stays registered.
        if (settings.getTimeout() != 0) {
            IntentFilter alarmFilter = new IntentFilter("com.example.keepiton.ALARM_ACTION");
            if (alarmRegistered) unregisterReceiver(this.alarmReceiver);
            this.alarmReceiver = new Screen.WifiAlarmReceiver();
            // Android 13 and later take an export flag here. RECEIVER_NOT_EXPORTED still lets
            // system broadcasts through.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(this.alarmReceiver, alarmFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(this.alarmReceiver, alarmFilter);
            }
            alarmRegistered = true;
            scheduleAlarm();
        } else {
            // With no timeout, any alarm left over from an earlier start is cancelled.
            alarmManager.cancel(alarmIntent);
        }

        if (this.screenOffReceiver == null) this.screenOffReceiver = new ScreenOffReceiver();

        if (settings.isDisableOnScreenOff()) {
            // The same receiver object is registered for both screen actions. It acts only on
            // ACTION_SCREEN_OFF, and one unregisterReceiver call in onDestroy removes both
            // filters.
            if (!screenReceiverRegistered) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(this.screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(this.screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(this.screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(this.screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                }
                screenReceiverRegistered = true;
            }
        }

        if (this.batteryLowReceiver == null) this.batteryLowReceiver = new BatteryLowReceiver();
        if (settings.isDisableOnLowBattery()) {
            if (!batteryReceiverRegistered) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(this.batteryLowReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(this.batteryLowReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
                }
                batteryReceiverRegistered = true;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Asks the quick settings tile to refresh so that it shows the service as running.
            TileService.requestListeningState(getApplicationContext(),
                    new ComponentName(getApplicationContext(), ScreenOnTile.class));
        }
    }

    /**
     * Sets an alarm that goes off timeout minutes from now. The long literal keeps the
     * multiplication in 64 bits. For example, a timeout of 15 gives 15 × 60000 = 900000 ms,
     * fifteen minutes ahead.
     */
    private void scheduleAlarm() {

        if (settings.getTimeout() == 0) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AlarmUtils.setExactAlarm(
                    getApplicationContext(),
                    System.currentTimeMillis() + (settings.getTimeout() * 60000L),
                    this.alarmIntent);
        } else {
            // RTC_WAKEUP uses wall-clock time and wakes the device so that the stop happens even
            // while it sleeps.
            this.alarmManager
                    .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (settings.getTimeout() * 60000L), this.alarmIntent);
        }
    }

    /**
     * Builds the ongoing notification used for startForeground. Its channel id matches the channel
     * that onCreate creates.
     */
    protected Notification buildNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int icon;
        // The blank icon is used only up to Jelly Bean, and only when the user chose no
        // notification icon.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && settings.isNotificationNoIcon()) {
            icon = R.drawable.blank;
        } else {
            icon = R.drawable.ic_notification;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ScreenOn.screenServiceName);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.disable));
        builder.setSmallIcon(icon);
        builder.setContentIntent(AppUtils.settingsPendingIntent(getApplicationContext()));
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(false);
        }

        // Both branches add the same Disable and Settings actions. Before Marshmallow the older
        // addAction overload is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            builder.addAction(R.drawable.ic_lock_power_off_alpha, getString(R.string.disable), AppUtils.stopServicePendingIntent(getApplicationContext()));
            builder.addAction(R.drawable.ic_settings, getString(R.string.settings), AppUtils.settingsPendingIntent(getApplicationContext()));
        } else {
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_lock_power_off_alpha, getString(R.string.disable),
                    AppUtils.stopServicePendingIntent(getApplicationContext())).build());
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_settings, getString(R.string.settings),
                    AppUtils.settingsPendingIntent(getApplicationContext())).build());
        }
        builder.setProgress(0, 0, false);

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.settings = new SettingsStore(getApplicationContext());
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Created before any start command arrives, so that startKeepOn and onDestroy can cancel
        // or schedule it at any time.
        this.alarmIntent =
                PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("com.example.keepiton.ALARM_ACTION"),
                        ScreenOn.getPendingIntentFlags());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int importance;

            // Minimum importance goes with the no-icon preference; otherwise the channel is low
            // importance.
            if (settings.isNotificationNoIcon()) {
                importance = NotificationManager.IMPORTANCE_MIN;
            } else {
                importance = NotificationManager.IMPORTANCE_LOW;
            }

            ScreenOnApplication.createNotificationChannel(getApplicationContext(),
                    ScreenOn.screenServiceName, getString(R.string.app_name), importance);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own try block, so one failing step does not skip the later
        // ones. The flag is cleared only when its unregistering succeeds.
        if (alarmRegistered) {
            try {
                unregisterReceiver(alarmReceiver);
                this.alarmManager.cancel(alarmIntent);
                alarmRegistered = false;
            } catch (Exception e) {
            }
        }

        if (screenReceiverRegistered) {
            try {
                unregisterReceiver(screenOffReceiver);
                screenReceiverRegistered = false;
            } catch (Exception e) {
            }
        }

        if (batteryReceiverRegistered) {
            try {
                unregisterReceiver(batteryLowReceiver);
                batteryReceiverRegistered = false;
            } catch (Exception e) {
            }
        }

        // release throws if the lock is no longer held. The exception is ignored so that the rest
        // of the teardown still runs.
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {

            }
        }
        // Compatibility mode writes back the display timeout stored in settings. This is only
        // possible when the app may write system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && settings.isCompatibilityMode()) {

            // Screen Time Out
            if (Settings.System.canWrite(getApplicationContext())) {
                Log.e("keepiton", "reset to old value: " + settings.getDeviceDisplayTimeout());
                try {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                            settings.getDeviceDisplayTimeout());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        if (settings.isCheckBoxStartForeground() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TileService.requestListeningState(getApplicationContext(),
                    new ComponentName(getApplicationContext(), ScreenOnTile.class));
        }

        AppUtils.updateScreenOnWidget(getApplicationContext());

        // The static suppress flag skips the toast for one stop only and is then cleared, so later
        // stops show it again.
        if (settings.isShowToast()) {
            if (!ScreenOnApplication.suppressDisableToast) {
                Toast.makeText(getApplicationContext(), getString(R.string.toastDisable), Toast.LENGTH_LONG).show();
            }
        }
        ScreenOnApplication.suppressDisableToast = false;

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // Handles the older start path. It uses the same extras as onStartCommand but shows no
        // toast.
        if (intent == null) {
            return;
        }

        if (intent.hasExtra("com.example.keepiton.STOP_SERVICE")) {
            stopSelf();
            return;
        }

        this.startedByUsb = intent.hasExtra("com.example.keepiton.SERVICE_STARTED_USB");

        if (intent.hasExtra("com.example.keepiton.SERVICE_STARTED")) {
            startKeepOn();
        }
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A stop request ends the service and returns START_NOT_STICKY, so the system does not
        // restart it.
        if (intent != null && intent.hasExtra("com.example.keepiton.STOP_SERVICE")) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent != null) {
            this.startedByUsb = intent.hasExtra("com.example.keepiton.SERVICE_STARTED_USB");
        }

        if (intent != null && intent.hasExtra("com.example.keepiton.SERVICE_STARTED")) {
            startKeepOn();
        }

        // Shown on every start command, including restarts with a null intent, unless the start
        // asks for none.
        if (settings.isShowToast() && (intent == null || !intent.hasExtra("com.example.keepiton.NO_TOAST"))) {
            Toast.makeText(getApplicationContext(), getString(R.string.toastEnable), Toast.LENGTH_LONG).show();
        }

        // START_STICKY lets the system recreate the service with a null intent. In that case
        // startKeepOn is not called.
        return START_STICKY;
    }

    /**
     * Fires when the timeout alarm goes off. If the setting asks for it, Wi-Fi is turned off
     * first, and then the service stops itself, which runs onDestroy.
     */
    protected class WifiAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.example.keepiton.ALARM_ACTION".equals(intent.getAction())) {
                if (settings.isTurnOffWifi()) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        wifiManager.setWifiEnabled(false);
                    }
                }
                stopSelf();
            }
        }
    }

    /**
     * Static, so it stops the service through the passed context rather than through this
     * instance.
     */
    protected static class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                context.stopService(new Intent(context, Screen.class));
            }
        }
    }

    /**
     * Stops the service when the system reports low battery. It is registered only when that
     * setting is enabled.
     */
    protected static class BatteryLowReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                context.stopService(new Intent(context, Screen.class));
            }
        }
    }
}
