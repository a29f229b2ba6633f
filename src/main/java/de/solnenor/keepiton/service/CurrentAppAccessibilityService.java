/*
 * Watches foreground window changes through accessibility events and starts or stops the Screen
 * service depending on whether the newly shown package is in the configured app list. The settings
 * store is created in onCreate and queried on every event. Starting uses startForegroundService on
 * API 26 and later, and both start and stop refresh the screen-on widget afterwards.
 */
package de.solnenor.keepiton.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import de.solnenor.keepiton.settings.SettingsStore;

import app.util.AppUtils;

public class CurrentAppAccessibilityService extends AccessibilityService {

	private SettingsStore settings;

	private void startScreen() {

		Log.e("keepiton", "start");

		Intent intent = new Intent(getApplicationContext(), Screen.class);
		intent.putExtra("com.example.keepiton.SERVICE_STARTED", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}

		AppUtils.updateScreenOnWidget(getApplicationContext());

	}

	private void stopScreen() {

		Log.e("keepiton", "stop");

		if (AppUtils.isScreenServiceRunning(getApplicationContext())) {
			stopService(new Intent(getApplicationContext(), Screen.class));
		}
		AppUtils.updateScreenOnWidget(getApplicationContext());
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// Only window state changes are handled, and an event without a package name is dropped.
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {		

			CharSequence packageName = event.getPackageName();
			if (packageName == null) return;

			String currentApp = packageName.toString();

			Log.e("keepiton", currentApp);

			// Start only when on-app mode is on, the package is listed and the service isn't
			// already running. Stop only when on-close mode is on, the package isn't listed, the
			// service is running and the window isn't from com.android.systemui, so system UI
			// windows leave the screen service running.
			if (settings.isOnApp() && settings.isInAppList(event.getPackageName().toString())
					&& !(AppUtils.isScreenServiceRunning(getApplicationContext()))) {
				startScreen();
			} else if (settings.isOnAppClosed() && !settings.isInAppList(event.getPackageName().toString())
					&& AppUtils.isScreenServiceRunning(getApplicationContext()) && !(currentApp.equalsIgnoreCase("com.android.systemui"))) {
				stopScreen();
			}

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		settings = new SettingsStore(getApplicationContext());
	}

	@Override
	public void onInterrupt() {
	}

}
