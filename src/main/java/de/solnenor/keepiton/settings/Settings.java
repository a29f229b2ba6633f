/*
 * Keeps the app's options in one private SharedPreferences file, with a getter that reads each
 * option on demand against a fixed default and a setter that writes it back. Flags are stored as
 * booleans, while mode, theme and timeout are stored as strings and parsed to int on every read,
 * so a missing or malformed entry yields the default. Nothing is cached in this class, so later
 * reads through any instance see values written earlier.
 */
package de.solnenor.keepiton.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	
	/**
	 * getMode returns MODE_DIM when no mode is stored or the stored text cannot be parsed.
	 */
	public static final int MODE_BRIGHT = 10;
	static final int MODE_DIM = 0;
	/**
	 * TIMEOUT_0 is what getTimeout returns when nothing usable is stored.
	 */
	public static final int TIMEOUT_0 = 0;
	static final int TIMEOUT_1 = 1, TIMEOUT_5 = 5, TIMEOUT_10 = 10,
			TIMEOUT_15 = 15, TIMEOUT_30 = 30, TIMEOUT_45 = 45,
			TIMEOUT_60 = 60, TIMEOUT_120 = 120, TIMEOUT_180 = 180,
			TIMEOUT_240 = 240, TIMEOUT_300 = 300, TIMEOUT_360 = 360,
			TIMEOUT_420 = 420, TIMEOUT_480 = 480, TIMEOUT_540 = 540,
			TIMEOUT_600 = 600;
	static final int THEME_LIGHT = 0, THEME_DARK = 1;
	/**
	 * Every instance opens the preferences file under this name, so renaming it would leave values
	 * saved under the old name unread.
	 */
	private static final String PREFS_NAME = "stfu";
	/**
	 * The key strings are package-visible so other classes in this package can address the same
	 * entries; changing one orphans any value already saved under it.
	 */
	static final String KEY_DISABLE_ON_LOW_BATTERY = "disableOnLowBattery";
	static final String KEY_DISABLE_ON_START = "disableOnStart";
	static final String KEY_ENABLE_ON_START = "enableOnStart";
	static final String KEY_USB_CHARGING = "usbCharging";
	static final String KEY_TURN_OFF_WIFI = "turnOffWifi";
	static final String KEY_USB_DATA = "usbData";
	static final String KEY_MODE = "mode";
	static final String KEY_THEME = "theme";
	static final String KEY_HEADSET = "headset";
	static final String KEY_BLUETOOTH = "bluetooth";
	static final String KEY_TIMEOUT = "timeout";
	static final String KEY_DISABLE_ON_SCREEN_OFF = "disableOnScreenOff";
	static final String KEY_NOTIFICATION_NO_ICON = "notificationNoIcon";
	static final String KEY_SHOW_TOAST = "showToast";
	static final String KEY_AUTOSTART = "autostart";
	static final String KEY_CLOSE_AFTER_START = "closeAfterStart";
	/**
	 * This key and those below it have no getter or setter in this class.
	 */
	static final String KEY_START_STOP = "startstop";
	static final String KEY_START_FOREGROUND = "checkBoxStartForeground";
	static final String KEY_LANGUAGE = "language";
	static final String KEY_SETTINGS = "widgetSettings";
	static final String KEY_RATE = "rate";
	static final String KEY_DONATE = "donate";
	static final String KEY_PRIVACY_POLICY = "privacy";
	static final String KEY_CONTACT = "contact";
	static final String KEY_VERSION = "version";
	private SharedPreferences settings;

	public Settings(Context context) {
		// MODE_PRIVATE limits access to the file to this app.
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getStartForeground() {
		// Start-foreground, close-after-start, disable-on-low-battery and disable-on-screen-off
		// default to true; every other flag defaults to false.
		return settings.getBoolean(KEY_START_FOREGROUND, true);
	}

	void setStartForeground(boolean value) {
		saveValue(KEY_START_FOREGROUND, value);
	}

	boolean getCloseAfterStart() {
		return settings.getBoolean(KEY_CLOSE_AFTER_START, true);
	}

	void setCloseAfterStart(boolean value) {
		saveValue(KEY_CLOSE_AFTER_START, value);
	}

	public boolean getShowToast() {
		return settings.getBoolean(KEY_SHOW_TOAST, false);
	}

	void setShowToast(boolean value) {
		saveValue(KEY_SHOW_TOAST, value);
	}

	public boolean getDisableOnLowBattery() {
		return settings.getBoolean(KEY_DISABLE_ON_LOW_BATTERY, true);
	}

	void setDisableOnLowBattery(boolean value) {
		saveValue(KEY_DISABLE_ON_LOW_BATTERY, value);
	}

	public boolean getDisableOnScreenOff() {
		return settings.getBoolean(KEY_DISABLE_ON_SCREEN_OFF, true);
	}

	void setDisableOnScreenOff(boolean value) {
		saveValue(KEY_DISABLE_ON_SCREEN_OFF, value);
	}

	public boolean getDisableOnStart() {
		return settings.getBoolean(KEY_DISABLE_ON_START, false);
	}

	void setDisableOnStart(boolean value) {
		saveValue(KEY_DISABLE_ON_START, value);
	}

	public boolean getEnableOnStart() {
		return settings.getBoolean(KEY_ENABLE_ON_START, false);
	}

	void setEnableOnStart(boolean value) {
		saveValue(KEY_ENABLE_ON_START, value);
	}

	public boolean getUsbCharging() {
		return settings.getBoolean(KEY_USB_CHARGING, false);
	}

	void setUsbCharging(boolean value) {
		saveValue(KEY_USB_CHARGING, value);
	}

	public boolean getTurnOffWifi() {
		return settings.getBoolean(KEY_TURN_OFF_WIFI, false);
	}

	void setTurnOffWifi(boolean value) {
		saveValue(KEY_TURN_OFF_WIFI, value);
	}

	public boolean getUsbData() {
		return settings.getBoolean(KEY_USB_DATA, false);
	}

	void setUsbData(boolean value) {
		saveValue(KEY_USB_DATA, value);
	}

	public boolean getHeadset() {
		return settings.getBoolean(KEY_HEADSET, false);
	}

	void setHeadset(boolean value) {
		saveValue(KEY_HEADSET, value);
	}

	public boolean getBluetooth() {
		return settings.getBoolean(KEY_BLUETOOTH, false);
	}
	
	void setAutostart(boolean value) {
		saveValue(KEY_AUTOSTART, value);
	}

	public boolean getAutostart() {
		return settings.getBoolean(KEY_AUTOSTART, false);
	}

	void setBluetooth(boolean value) {
		saveValue(KEY_BLUETOOTH, value);
	}

	public boolean getNotificationNoIcon() {
		return settings.getBoolean(KEY_NOTIFICATION_NO_ICON, false);
	}

	void setNotificationNoIcon(boolean value) {
		saveValue(KEY_NOTIFICATION_NO_ICON, value);
	}

	public int getMode() {
		int result = MODE_DIM;
		try {
			// For example, a stored "10" gives 10, while a stored "abc" throws
			// NumberFormatException, which is caught and leaves the result at 0. The catch also
			// covers a value stored under this key with a non-string type.
			result = Integer.parseInt(settings.getString(KEY_MODE, String.valueOf(result)));
		} catch (Exception ignore) {
		}
		return result;
	}

	void setMode(String value) {
		// The string is saved without checking; getMode falls back to its default if it is not a
		// number.
		saveValue(KEY_MODE, value);
	}

	public int getTheme() {
		int result = THEME_LIGHT;
		try {
			result = Integer.parseInt(settings.getString(KEY_THEME, String.valueOf(result)));
		} catch (Exception ignore) {
		}
		return result;
	}

	public void setTheme(String value) {
		saveValue(KEY_THEME, value);
	}

	public int getTimeout() {
		int result = TIMEOUT_0;
		try {
			// Same parse-and-fallback pattern as getMode, defaulting to TIMEOUT_0.
			result = Integer.parseInt(settings.getString(KEY_TIMEOUT, String.valueOf(result)));
		} catch (Exception ignore) {
		}
		return result;
	}

	void setTimeout(String value) {
		saveValue(KEY_TIMEOUT, value);
	}

	public String getLanguage() {
		// Returns an empty string when no language has been saved.
		return settings.getString(KEY_LANGUAGE, "");
	}

	void setLanguage(String lang) {
		saveValue(KEY_LANGUAGE, lang);
	}

	private void saveValue(String key, boolean value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		// apply updates the in-memory values at once and writes to disk in the background, so the
		// caller does not wait and a failed disk write is not reported.
		editor.apply();
	}

	/**
	 * Used by the mode, theme, timeout and language setters, which all store strings.
	 */
	private void saveValue(String key, String value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.apply();
	}
}
