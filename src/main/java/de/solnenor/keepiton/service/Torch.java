/*
 * Runs the camera flash as a torch inside a started service. Before Marshmallow it opens the
 * legacy Camera, starts a preview and sets the torch flash mode. From Marshmallow on it switches
 * torch mode on the first camera id through CameraManager. Each start goes through startTorch, and
 * the torchOn flag keeps repeated starts from switching the flash again. onDestroy turns the flash
 * off and releases any open camera. On Android O and later the service runs in the foreground with
 * an ongoing notification that has Stop and Settings actions.
 */
package de.solnenor.keepiton.service;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Torch extends Service {

    boolean flashAvailable;
    /**
     * True only after turnOnTorch has succeeded. Both toggle methods test it first, so repeated
     * calls do nothing.
     */
    private boolean torchOn;
    private Camera camera;
    /**
     * Fetched when the camera opens and fetched again before each change. The null check in the
     * toggle methods relies on it.
     */
    private Camera.Parameters cameraParameters;
    private SettingsStore settings;

    /**
     * Opens the camera only once. On failure an error toast is shown and camera stays null, so
     * turnOnTorch returns without changes and the next start tries again.
     */
    @SuppressWarnings("deprecation")
    private void openCamera() {
        if (camera == null) {
            try {
                this.camera = Camera.open();
                this.cameraParameters = camera.getParameters();
            } catch (Exception e) {
                if (camera != null) camera.release();
                camera = null;
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the legacy camera only on versions that need it, because CameraManager works without
     * an open camera.
     */
    private void startTorch() {
        AppUtils.updateTorchWidget(getApplicationContext());

        AppUtils.setAppLocale(getApplicationContext(), settings.getLanguage());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openCamera();
        }
        if (!torchOn) {
            turnOnTorch();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("deprecation")
    private void turnOffTorch() {
        if (torchOn) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    // Always uses the first id in the camera list. An empty list throws, and the
                    // catch below turns that into an error toast.
                    String cameraId = cameraManager != null ? cameraManager.getCameraIdList()[0] : "0";
                    if (cameraManager != null) {
                        cameraManager.setTorchMode(cameraId, false);
                    }
                } else if (camera == null || cameraParameters == null) {
                    return;
                } else {
                    cameraParameters = camera.getParameters();
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParameters);
                    camera.stopPreview();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
            }
            // Cleared even when switching off threw, so a later start will try to turn the torch
            // on again.
            torchOn = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("deprecation")
    private void turnOnTorch() {
        if (!torchOn) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    String cameraId = cameraManager != null ? cameraManager.getCameraIdList()[0] : "0";
                    if (cameraManager != null) {
                        cameraManager.setTorchMode(cameraId, true);
                    }
                } else if (camera == null || cameraParameters == null) {
                    return;
                } else {
                    cameraParameters = camera.getParameters();
                    // The flash is set to off before the preview starts and to torch only
                    // afterwards. The torch mode is applied once the preview is running.
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParameters);
                    camera.startPreview();
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParameters);
                }
                // Reached only if no call above threw. After a failure torchOn stays false and the
                // next start retries.
                torchOn = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the foreground notification on the torch channel. Its Stop action sends the torch
     * broadcast rather than a stop-service intent.
     */
    protected Notification buildNotification() {
        int icon;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && settings.isNotificationNoIcon()) {
            icon = R.drawable.blank;
        } else {
            icon = R.drawable.ic_torch;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ScreenOn.torchServiceName);
        builder.setContentTitle(getString(R.string.flashlight));
        builder.setSmallIcon(icon);
        builder.setContentIntent(AppUtils.settingsPendingIntent(getApplicationContext()));
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setShowWhen(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            builder.addAction(R.drawable.ic_lock_power_off_alpha, getString(R.string.stop), AppUtils.torchBroadcastIntent(getApplicationContext()));
            builder.addAction(R.drawable.ic_settings, getString(R.string.settings), AppUtils.settingsPendingIntent(getApplicationContext()));
        } else {
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_lock_power_off_alpha, getString(R.string.stop),
                    AppUtils.torchBroadcastIntent(getApplicationContext())).build());
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_settings, getString(R.string.settings),
                    AppUtils.settingsPendingIntent(getApplicationContext())).build());
        }

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.settings = new SettingsStore(getApplicationContext());
        // Marshmallow and later grant permissions at runtime, so a missing camera permission opens
        // the request screen. A service may only start an activity in a new task. The service
        // itself keeps running.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName()) == PackageManager.PERMISSION_DENIED) {
                startActivity(new Intent(this, RequestPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        // Read from the system feature flag for a camera flash.
        flashAvailable = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int importance;

            if (settings.isNotificationNoIcon()) {
                importance = NotificationManager.IMPORTANCE_MIN;
            } else {
                importance = NotificationManager.IMPORTANCE_LOW;
            }

            ScreenOnApplication.createNotificationChannel(getApplicationContext(),
                    ScreenOn.torchServiceName, getString(R.string.flashlight), importance);
        }

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        AppUtils.updateTorchWidget(getApplicationContext());

        // Turns the flash off before the camera is released, because the legacy path needs the
        // open camera for that.
        turnOffTorch();
        if (camera != null) {
            camera.release();
            this.camera = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        startTorch();
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request ends the service without restarting, so the flash goes off through
        // onDestroy.
        if (intent != null && intent.hasExtra("com.example.keepiton.STOP_SERVICE")) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Goes into the foreground before the torch is switched on. Id 10 keeps this
            // notification separate from the screen service's id 1.
            startForeground(10, buildNotification());
        }

        startTorch();
        return START_STICKY;
    }
}
