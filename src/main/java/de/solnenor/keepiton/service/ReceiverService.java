/*
 * Long-running service that watches for the system events chosen in settings and starts or stops
 * the Screen service in response. onCreate builds one receiver per trigger kind. Each start runs
 * registerReceivers, which registers only the receivers whose setting is on, and from Android O
 * posts a foreground notification listing the active triggers. The inner receivers share the outer
 * settings and, for headset, Bluetooth and DeX, a connected flag, so a stop is sent only after
 * this instance saw the matching start. Every start intent carries SERVICE_STARTED and
 * SERVICE_STARTED_USB, and onDestroy unregisters whatever the registered flags record.
 */
package de.solnenor.keepiton.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.solnenor.keepiton.R;
import de.solnenor.keepiton.app.ScreenOnApplication;
import de.solnenor.keepiton.settings.SettingsStore;
import de.solnenor.keepiton.widget.ScreenOn;

import java.util.Locale;

public class ReceiverService extends Service {

    /**
     * Created in onCreate. registerReceivers and every inner receiver query it, so it has to exist
     * before the first start.
     */
    private SettingsStore settings;
    private NotificationManager notificationManager;

    /**
     * Each receiver is created once in onCreate and kept for the service lifetime, so onDestroy
     * unregisters the same instance that was registered.
     */
    private HeadsetReceiver headsetReceiver = null;
    private BluetoothReceiver bluetoothReceiver = null;
    private PowerReceiver powerReceiver = null;
    private KnoxReceiver knoxReceiver = null;
    private ScreenReceiver screenReceiver = null;

    /**
     * Each flag is set after its receiver is registered and cleared when it is unregistered. This
     * stops a repeated registerReceivers call from registering twice and lets onDestroy skip
     * receivers that were never registered, since unregistering an unknown receiver throws
     * IllegalArgumentException.
     */
    private boolean headsetRegistered = false;
    private boolean bluetoothRegistered = false;
    private boolean powerRegistered = false;
    private boolean knoxRegistered = false;
    /**
     * Connection flags are set by the matching receiver on a start event and checked by its stop
     * branch, so a disconnect with no earlier connect in this instance leaves Screen alone. They
     * live only in memory and start false whenever the service is created.
     */
    private boolean headsetConnected = false;
    private boolean knoxDesktopActive = false;
    private boolean bluetoothConnected = false;
    private boolean screenRegistered = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        settings = new SettingsStore(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        headsetReceiver = new HeadsetReceiver();
        bluetoothReceiver = new BluetoothReceiver();
        powerReceiver = new PowerReceiver();
        knoxReceiver = new KnoxReceiver();
        screenReceiver = new ScreenReceiver();
        // The channel id is the same ScreenOn.receiverServiceName that buildNotification passes to
        // its builder, and on Android O the channel has to exist before startForeground posts to
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ScreenOnApplication.createNotificationChannel(getApplicationContext(), ScreenOn.receiverServiceName, String.format(Locale.getDefault(), getString(R.string.waintingFor), "..."), NotificationManager.IMPORTANCE_MIN);
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Unregistering removes every filter added for that receiver, so one call undoes all the
        // registerReceiver calls made for it.
        if (headsetRegistered) {
            unregisterReceiver(headsetReceiver);
            headsetRegistered = false;
        }

        if (bluetoothRegistered) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothRegistered = false;
        }

        if (powerRegistered) {
            unregisterReceiver(powerReceiver);
            powerRegistered = false;
        }

        if (knoxRegistered) {
            unregisterReceiver(knoxReceiver);
            knoxRegistered = false;
        }

        if (screenRegistered) {
            unregisterReceiver(screenReceiver);
            screenRegistered = false;
        }

        super.onDestroy();

    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The default onStartCommand calls onStart, so registerReceivers runs twice per start. The
        // registered flags make the second call a no-op, and the screen filter is only rebuilt.
        registerReceivers();
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        registerReceivers();

        // When no trigger is enabled, buildNotification returns null and startForeground is
        // skipped. Below O the service runs with no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = buildNotification(getApplicationContext());
            if (notification == null) return START_STICKY;
            // Both calls use id 100, so notify updates the foreground notification rather than
            // adding a second one.
            startForeground(100, notification);
            notificationManager.notify(100, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed. The new start
        // runs onStartCommand again, which registers the receivers afresh.
        return START_STICKY;

    }

    /**
     * Each block runs only when its setting is on and its flag is clear. Switching a setting off
     * later does not unregister anything, so each receiver checks its setting again in onReceive.
     */
    private void registerReceivers() {

        if (settings.isHeadset() && !headsetRegistered) {
            registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
            headsetRegistered = true;
        }

        if (settings.isBluetooth() && !bluetoothRegistered) {
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            bluetoothRegistered = true;
        }

        // One flag covers both power groups, so which of them get registered is fixed by the
        // settings at the first call that enters this block.
        if ((settings.isUsbCharging() || settings.isUsbData()) && !powerRegistered) {

            if (settings.isUsbCharging()) {
                registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
                registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
            }

            if (settings.isUsbData()) {

                // The RECEIVER_NOT_EXPORTED constant exists only from Android 13. Earlier releases
                // use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_UMS_CONNECTED), Context.RECEIVER_NOT_EXPORTED);
                else registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_UMS_CONNECTED));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_UMS_DISCONNECTED), Context.RECEIVER_NOT_EXPORTED);
                else registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_UMS_DISCONNECTED));

            }

            powerRegistered = true;

        }

        if (settings.isSamsungDeX() && !knoxRegistered) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(knoxReceiver, new IntentFilter("android.app.action.ENTER_KNOX_DESKTOP_MODE"), Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(knoxReceiver, new IntentFilter("android.app.action.ENTER_KNOX_DESKTOP_MODE"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(knoxReceiver, new IntentFilter("android.app.action.EXIT_KNOX_DESKTOP_MODE"), Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(knoxReceiver, new IntentFilter("android.app.action.EXIT_KNOX_DESKTOP_MODE"));
            knoxRegistered = true;

        }

        // Screen on/off broadcasts reach only receivers registered at runtime. The filter holds
        // one or both actions, depending on which settings are on, and is rebuilt on each start.
        if (settings.isEnableOnScreenOn() || settings.isDisableOnScreenOff()) {
            // Unregistering first lets the new filter follow the current settings. Registering the
            // same receiver again would add a filter beside the old one.
            if (screenRegistered) unregisterReceiver(screenReceiver);
            IntentFilter intentFilter = null;
            if (settings.isEnableOnScreenOn()) intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            if (settings.isDisableOnScreenOff()) {
                if (intentFilter == null) intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                else intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            }
            if (intentFilter != null) {
                registerReceiver(screenReceiver, intentFilter);
                screenRegistered = true;
            }
        }

    }

    // Returns null when no trigger is enabled.
    protected static Notification buildNotification(Context context) {

        // Builds one label per enabled trigger, in a fixed order, with ", " between labels. For
        // example, headset and USB data on gives waitHeadset, waitUsb. With both screen settings
        // on, only one waitScreen label is added.
        SettingsStore settings = new SettingsStore(context);
        String text = "";
        if (settings.isHeadset()) text += context.getString(R.string.waitHeadset);
        if (settings.isBluetooth()) {
            if (text.length() > 0) text += ", ";
            text += context.getString(R.string.waitBluetooth);
        }
        if (settings.isUsbCharging()) {
            if (text.length() > 0) text += ", ";
            text += context.getString(R.string.waitCharging);
        }
        if (settings.isUsbData()) {
            if (text.length() > 0) text += ", ";
            text += context.getString(R.string.waitUsb);
        }
        if (settings.isDisableOnScreenOff() || settings.isEnableOnScreenOn()) {
            if (text.length() > 0) text += ", ";
            text += context.getString(R.string.waitScreen);
        }
        if (settings.isSamsungDeX()) {
            if (text.length() > 0) text += ", ";
            text += context.getString(R.string.waitSamsungDeX);
        }

        // Minimum priority and secret visibility keep the notification off the lock screen, and
        // setOngoing stops the user from swiping it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ScreenOn.receiverServiceName);
        builder.setContentTitle(String.format(Locale.getDefault(), context.getString(R.string.waintingFor), "..."));
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setCategory("service");
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        Notification notification = builder.build();

        // The notification is built even when text is empty; only what is returned depends on the
        // text.
        return text.equals("") ? null : notification;

    }

    /**
     * Starts Screen when a headset is plugged in and stops it on the next unplug this instance
     * sees.
     */
    protected class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The setting is checked again because the receiver stays registered after the setting
            // is switched off.
            if (settings.isHeadset() && intent.getAction() != null && intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {

                // ACTION_HEADSET_PLUG reports 1 for plugged and 0 for unplugged. A missing extra
                // reads as 0, which counts as an unplug.
                int state = intent.getIntExtra("state", 0);

                if (state == 1) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
                    } else {
                        startService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
                    }
                    headsetConnected = true;

                } else if (headsetConnected && state == 0) {

                    stopService(new Intent(getApplicationContext(), Screen.class));
                    headsetConnected = false;

                }

            }

        }

    }

    /**
     * Has no connected flag, so every matching disconnect stops Screen, whether or not this
     * receiver started it.
     */
    protected class PowerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // isNotKeyguardRestricted gates only the start branches. Disconnect always stops Screen.
            if (settings.isUsbCharging() && Intent.ACTION_POWER_CONNECTED.equals(action) && ScreenOnApplication.isNotKeyguardRestricted(getApplicationContext())) {

                // The charging and USB data branches send identical start intents, so Screen
                // receives the same extras for both triggers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
                } else {
                    startService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
                }

            } else if (settings.isUsbCharging() && Intent.ACTION_POWER_DISCONNECTED.equals(action)) {

                stopService(new Intent(getApplicationContext(), Screen.class));

            } else if (settings.isUsbData() && Intent.ACTION_UMS_CONNECTED.equals(action) && ScreenOnApplication.isNotKeyguardRestricted(getApplicationContext())) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
                } else {
                    startService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
                }

            } else if (settings.isUsbData() && Intent.ACTION_UMS_DISCONNECTED.equals(action)) {

                stopService(new Intent(getApplicationContext(), Screen.class));

            }

        }

    }

    /**
     * One flag tracks all connections, so with two devices connected the first ACL disconnect
     * stops Screen.
     */
    protected class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // While the setting is on, any ACL connection starts Screen, whatever the device. The
            // A2DP and disconnect-requested actions reach this receiver but change nothing.
            if (settings.isBluetooth() && BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
                } else {
                    startService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
                }

                bluetoothConnected = true;
            } else if (bluetoothConnected && BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                stopService(new Intent(getApplicationContext(), Screen.class));
                bluetoothConnected = false;
            }

        }

    }

    protected class KnoxReceiver extends BroadcastReceiver {

        /**
         * Called only from the delayed post on Android O and later, where startForegroundService
         * is available.
         */
        private void startScreenService() {
            startForegroundService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (settings.isSamsungDeX()) {

                if (intent.getAction() != null && intent.getAction().equals("android.app.action.ENTER_KNOX_DESKTOP_MODE")) {
                    // new Handler() binds to the looper of the thread running onReceive. For these
                    // runtime-registered receivers that is the main thread, so the delayed start
                    // runs there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Start the foreground service after one second.
                        new Handler().postDelayed(() -> {
                            startScreenService();
                        }, 1000);
                    } else {
                        startService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
                    }
                    // Set at once, before the delayed start has run.
                    knoxDesktopActive = true;
                } else if (intent.getAction() != null && intent.getAction().equals("android.app.action.EXIT_KNOX_DESKTOP_MODE") && knoxDesktopActive) {
                    stopService(new Intent(getApplicationContext(), Screen.class));
                    knoxDesktopActive = false;
                }

            }

        }

    }

    /**
     * Keeps no state. Each screen-off stops Screen and each screen-on starts it, as far as the two
     * settings allow, and both checks run on every broadcast.
     */
    protected class ScreenReceiver extends BroadcastReceiver {

        private void startScreenService() {
            startForegroundService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && settings.isDisableOnScreenOff()) stopService(new Intent(getApplicationContext(), Screen.class));

            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && settings.isEnableOnScreenOn()) {
                // Same one-second Handler delay as KnoxReceiver. Below O the start happens at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Start the foreground service after one second.
                    new Handler().postDelayed(() -> {
                        startScreenService();
                    }, 1000);
                } else {
                    startService(new Intent(getApplicationContext(), Screen.class).putExtra("com.example.keepiton.SERVICE_STARTED", true).putExtra("com.example.keepiton.SERVICE_STARTED_USB", true));
                }
            }

        }

    }

}
