/*
 * Holds a camera torch on for as long as this service lives. On API 23 and later it switches torch
 * mode through CameraManager on the second camera id the system lists. Below that it opens the
 * legacy Camera, starts a preview and sets torch flash mode. onStartCommand either stops the
 * service on the stop extra or goes foreground and calls updateState, which refreshes the widget
 * and turns the torch on. onDestroy turns it off and releases the legacy camera.
 */
package de.solnenor.keepiton.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import android.support.v4.app.NotificationCompat;

import de.solnenor.keepiton.R;
import de.solnenor.keepiton.app.ScreenOnApplication;
import de.solnenor.keepiton.settings.RequestPermissionActivity;
import de.solnenor.keepiton.settings.SettingsStore;
import de.solnenor.keepiton.widget.ScreenOn;

import app.util.AppUtils;

public class TorchFront extends Service {

    /**
     * Set only after turnOn finishes without an exception, and cleared by turnOff even when
     * switching off threw. It makes repeated on or off calls no-ops.
     */
    private boolean torchOn;
    boolean hasFlash;

    /**
     * Used only below API 23. Both fields stay null if Camera.open throws, and turnOn and turnOff
     * then return early.
     */
    private Camera camera;
    private Camera.Parameters parameters;
    private SettingsStore settings;

    private void openCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                parameters = camera.getParameters();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Runs on every start command, so it is repeatable: openCamera skips when a camera is held and
     * turnOn skips when the torch is already on.
     */
    private void updateState() {
        AppUtils.updateTorchFrontWidget(getApplicationContext());
        AppUtils.setAppLocale(getApplicationContext(), settings.getLanguage());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) openCamera();

        if (!torchOn) turnOn();
    }

    private void turnOff() {
        if (torchOn) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    // Index 1 is the second id the system reports. Any exception from the lookup
                    // or from setTorchMode is caught below and shown as a toast.
                    String cameraId = cm != null ? cm.getCameraIdList()[1] : "1";
                    if (cm != null) cm.setTorchMode(cameraId, false);
                } else {
                    if (camera == null || parameters == null) {
                        return;
                    }
                    parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
            }
            torchOn = false;
        }
    }

    private void turnOn() {
        if (!torchOn) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    String cameraId = cm != null ? cm.getCameraIdList()[1] : "1";
                    if (cm != null) cm.setTorchMode(cameraId, true);
                } else {
                    if (camera == null || parameters == null) return;

                    // On the same parameters object, flash is set off and the preview is started
                    // before torch mode is applied.
                    parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.startPreview();

                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                }

                // Reached only without an exception, so a failed attempt leaves torchOn false and
                // the next updateState tries again.
                torchOn = true;

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
            }

        }
    }

    protected Notification buildNotification() {
        int resIcon = R.drawable.ic_torch;
        // The blank icon is used only on API 16 and below, and only when the no-icon setting is
        // on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && settings.isNotificationNoIcon())
            resIcon = R.drawable.blank;

        // The channel id matches the one created in onCreate, so on API 26+ the notification goes
        // to that channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ScreenOn.torchServiceName);
        builder.setContentTitle(getString(R.string.flashlight));
        builder.setSmallIcon(resIcon);
        builder.setContentIntent(AppUtils.settingsPendingIntent(getApplicationContext()));
        builder.setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            builder.setShowWhen(false);

        // Below API 23 the actions use the plain icon, title and intent form. From 23 on they are
        // built as Action objects, and the stop action's label changes from disable to stop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            builder.addAction(R.drawable.ic_lock_power_off_alpha,
                    getString(R.string.disable), AppUtils.torchFrontBroadcastIntent(getApplicationContext()));
            builder.addAction(R.drawable.ic_settings,
                    getString(R.string.settings), AppUtils.settingsPendingIntent(getApplicationContext()));
        } else {
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_lock_power_off_alpha,
                    getString(R.string.stop), AppUtils.torchFrontBroadcastIntent(getApplicationContext())).build());
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_settings,
                    getString(R.string.settings), AppUtils.settingsPendingIntent(getApplicationContext())).build());
        }

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        settings = new SettingsStore(getApplicationContext());

        // From API 23 on, a denied camera permission opens RequestPermissionActivity. NEW_TASK is
        // required because the activity is started from a service context, and the service keeps
        // starting without waiting for the result.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            if (getPackageManager().
                    checkPermission(Manifest.permission.CAMERA, getPackageName()) == PackageManager.PERMISSION_DENIED) {
                startActivity(new Intent(this, RequestPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Hidden notifications get minimum importance. createNotificationChannel does nothing below API 26
            // and leaves an existing channel as it is.
            int importance = settings.isNotificationNoIcon() ? NotificationManager.IMPORTANCE_MIN : NotificationManager.IMPORTANCE_LOW;
            ScreenOnApplication.createNotificationChannel(getApplicationContext(), ScreenOn.torchServiceName, getString(R.string.flashlight), importance);
        }

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        AppUtils.updateTorchFrontWidget(getApplicationContext());

        turnOff();

        // The legacy camera is released whether or not turnOff succeeded, and the field is nulled
        // afterwards.
        if (camera != null) {
            camera.release();
            camera = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        updateState();
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop extra ends the service and returns START_NOT_STICKY so the system won't
        // recreate it. Any other intent, including the null intent of a sticky restart, takes the
        // foreground path. On API 26+ startForeground with id 10 runs here because callers start
        // this service with startForegroundService.
        if (intent != null && intent.hasExtra("de.solnenor.keepiton.STOP_SERVICE")) {
            stopSelf();
            return START_NOT_STICKY;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForeground(10, buildNotification());
        }

        updateState();
        return START_STICKY;
    }
}
