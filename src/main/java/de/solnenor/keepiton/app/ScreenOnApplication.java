/*
 * Holds process-wide state: static flags that other components read, a handle to the running
 * Application, and helpers for notification channels, keyguard checks and the stored language.
 * registerActivity applies the language saved in settings to the given activity's context.
 */
package de.solnenor.keepiton.app;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.solnenor.keepiton.settings.Settings;

import app.util.AppUtils;

public class ScreenOnApplication extends Application {
	public static boolean enabled = false;
	/**
	 * Set before Screen is restarted with new settings; Screen.onDestroy skips one disable toast and
	 * clears it.
	 */
	public static boolean suppressDisableToast = false;

	/**
	 * Assigned in onCreate, so getInstance returns null if it is called before the Application has
	 * been created.
	 */
	private static ScreenOnApplication instance;

	/**
	 * Creates the channel only when no channel with this id exists, so a later call with another
	 * name or importance leaves the existing channel unchanged.
	 */
	public static void createNotificationChannel(Context context, String channelId, String channelName, int importance) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist only on API 26+
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (notificationManager == null) {
				return;
			}

			NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
			if (channel == null) notificationManager.createNotificationChannel(
					new NotificationChannel(channelId, channelName, importance));
		}
	}

	public static synchronized ScreenOnApplication getInstance() {
		return instance;
	}

	/**
	 * Returns false only when the keyguard reports restricted input mode. A missing
	 * KeyguardManager or any exception counts as not restricted.
	 */
	public static boolean isNotKeyguardRestricted(Context context) {
		boolean isNotRestricted = true;
		try {
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			if (km != null && km.inKeyguardRestrictedInputMode()) {
				isNotRestricted = false;
			}
		} catch (Exception ignored) {
		}
		return isNotRestricted;
	}

	public void applySetting(Context context) {
		Settings settings = new Settings(context);
		String setting = settings.getLanguage();
		// A null or empty stored language falls back to the system language.
		AppUtils.setAppLocale(context, (setting == null || setting.length() == 0 ? AppUtils.getSystemLanguage() : setting));
	}

	public void registerActivity(Activity activity) {
		applySetting(activity);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
