/*
 * Stores the app's settings in one private SharedPreferences file, one key per setting. Each
 * setter writes a single key through apply(), and each getter reads that key back with a fixed
 * default, so unset settings come back with the defaults named in the getters. Mode, theme and
 * timeout are saved as strings and parsed to int on read, with 0 when the key is missing or does
 * not parse. The app list is kept as a string set and is read into a fresh ArrayList for each
 * lookup or change.
 */
package de.solnenor.keepiton.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SettingsStore {

    /**
     * The preferences file is opened once in the constructor and shared by every method.
     */
    private final SharedPreferences preferences;
    /**
     * Kept only to reach the content resolver in getDeviceDisplayTimeout.
     */
    private final Context context;

    private void saveString(String key, String value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // later getter already sees the new value.
        editor.apply();
    }

    private void saveStringSet(String key, Set values) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(key, values);
        editor.apply();
    }

    private void saveBoolean(String key, boolean value) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Converting to a HashSet collapses duplicates and drops the order, so the list read back
     * later may come out in a different order.
     */
    private void saveAppList(ArrayList appList) {
        try {
            // Any failure is swallowed, which leaves the previously stored set in place.
            saveStringSet("appList", new HashSet<>(appList));
        } catch (Exception ignore) {
        }
    }

    private ArrayList getAppList() {
        // A null default lets callers tell a list that was never saved from an empty one.
        final Set tempList = preferences.getStringSet("appList", null);
        if (tempList == null) {
            return null;
        }
        // Callers change this copy, not the set handed out by SharedPreferences.
        return new ArrayList(tempList);
    }

    public boolean isUsbCharging() {
        return preferences.getBoolean("usbCharging", false);
    }

    public boolean isUsbData() {
        return preferences.getBoolean("usbData", false);
    }

    /**
     * Returns false when no list has ever been saved.
     */
    public boolean isInAppList(String packageName) {
        final ArrayList appList = getAppList();
        if (appList == null) {
            return false;
        }
        Log.e("keepiton", appList.toString());
        return appList.contains(packageName);
    }

    /**
     * Saves only when the name was present, so removing an unknown package writes nothing.
     */
    public void removeFromAppList(String packageName) {
        ArrayList appList = getAppList();
        if (appList == null) {
            appList = new ArrayList();
        }
        if (appList.contains(packageName)) {
            appList.remove(packageName);
            saveAppList(appList);
        }
    }

    void setAutostart(boolean value) {
        saveBoolean("autostart", value);
    }

    void setBluetooth(boolean value) {
        saveBoolean("bluetooth", value);
    }

    void setCloseAfterStart(boolean value) {
        saveBoolean("closeAfterStart", value);
    }

    void setDisableOnLowBattery(boolean value) {
        saveBoolean("disableOnLowBattery", value);
    }

    void setDisableOnScreenOff(boolean value) {
        saveBoolean("disableOnScreenOff", value);
    }

    void setDisableOnStart(boolean value) {
        saveBoolean("disableOnStart", value);
    }

    public void setDontShowIncompatibleMessage(boolean value) {
        saveBoolean("dontShowIncompatibleMessage", value);
    }

    void setEnableOnScreenOn(boolean value) {
        saveBoolean("enableOnScreenOn", value);
    }

    void setEnableOnStart(boolean value) {
        saveBoolean("enableOnStart", value);
    }

    void setHeadset(boolean value) {
        saveBoolean("headset", value);
    }

    void setLanguage(String value) {
        saveString("language", value);
    }

    void setMode(String value) {
        saveString("mode", value);
    }

    void setNotificationNoIcon(boolean value) {
        saveBoolean("notificationNoIcon", value);
    }

    void setOnApp(boolean value) {
        saveBoolean("onApp", value);
    }

    void setOnAppClosed(boolean value) {
        saveBoolean("onAppClosed", value);
    }

    void setSamsungDeX(boolean value) {
        saveBoolean("samsungDeX", value);
    }

    void setShowToast(boolean value) {
        saveBoolean("showToast", value);
    }

    void setCheckBoxStartForeground(boolean value) {
        saveBoolean("checkBoxStartForeground", value);
    }

    /**
     * Appends only when the name is absent, so adding "a" twice stores it once and the second call
     * writes nothing.
     */
    public void addToAppList(String packageName) {
        ArrayList appList = getAppList();
        if (appList == null) {
            appList = new ArrayList();
        }
        if (!appList.contains(packageName)) {
            appList.add(packageName);
            saveAppList(appList);
        }
    }

    public void setTheme(String value) {
        saveString("theme", value);
    }

    /**
     * Returns 0 when no list has been saved.
     */
    int getAppListSize() {
        return getAppList() != null ? getAppList().size() : 0;
    }

    void setTimeout(String value) {
        saveString("timeout", value);
    }

    void setTurnOffWifi(boolean value) {
        saveBoolean("turnOffWifi", value);
    }

    public boolean isAutostart() {
        return preferences.getBoolean("autostart", false);
    }

    void setUsbCharging(boolean value) {
        saveBoolean("usbCharging", value);
    }

    public boolean isBluetooth() {
        return preferences.getBoolean("bluetooth", false);
    }

    void setUsbData(boolean value) {
        saveBoolean("usbData", value);
    }

    /**
     * Defaults to true, unlike most flags here.
     */
    boolean isCloseAfterStart() {
        return preferences.getBoolean("closeAfterStart", true);
    }

    public boolean isCompatibilityMode() {
        return preferences.getBoolean("compatibilityMode", false);
    }

    /**
     * The stored value wins when present. Otherwise the system screen-off timeout in milliseconds
     * is used, and 0 if that system setting cannot be found.
     */
    public int getDeviceDisplayTimeout() {
        int defaultValue = 0;
        try {
            defaultValue = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT
            );
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return preferences.getInt("deviceDisplayTimeout", defaultValue);
    }

    public boolean isDisableOnLowBattery() {
        // Defaults to true when the key was never set.
        return preferences.getBoolean("disableOnLowBattery", true);
    }

    public boolean isDisableOnScreenOff() {
        return preferences.getBoolean("disableOnScreenOff", false);
    }

    public boolean isDisableOnStart() {
        return preferences.getBoolean("disableOnStart", false);
    }

    public boolean isDontShowIncompatibleMessage() {
        return preferences.getBoolean("dontShowIncompatibleMessage", false);
    }

    public boolean isEnableOnScreenOn() {
        return preferences.getBoolean("enableOnScreenOn", false);
    }

    boolean isEnableOnStart() {
        return preferences.getBoolean("enableOnStart", false);
    }

    public boolean isHeadset() {
        return preferences.getBoolean("headset", false);
    }

    public String getLanguage() {
        return preferences.getString("language", "");
    }

    /**
     * A missing key reads as "0" and parses to 0, and a stored value such as "abc" makes parseInt
     * throw, which leaves the result at 0.
     */
    public int getMode() {
        int defaultValue = 0;
        try {
            defaultValue = Integer.parseInt(preferences.getString("mode", String.valueOf(defaultValue)));
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public boolean isNotificationNoIcon() {
        return preferences.getBoolean("notificationNoIcon", false);
    }

    public boolean isOnApp() {
        return preferences.getBoolean("onApp", false);
    }

    public boolean isOnAppClosed() {
        return preferences.getBoolean("onAppClosed", false);
    }

    public boolean isSamsungDeX() {
        return preferences.getBoolean("samsungDeX", false);
    }

    public boolean isShowToast() {
        return preferences.getBoolean("showToast", false);
    }

    public boolean isCheckBoxStartForeground() {
        // Defaults to true when the key was never set.
        return preferences.getBoolean("checkBoxStartForeground", true);
    }

    /**
     * Stored as a string by setTheme and parsed here; as with getMode, a missing or non-numeric
     * value gives 0.
     */
    public int getTheme() {
        int defaultValue = 0;
        try {
            defaultValue = Integer.parseInt(preferences.getString("theme", String.valueOf(defaultValue)));
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Same parsing as getMode: a stored "30" yields 30, while a missing or bad value yields 0.
     */
    public int getTimeout() {
        int defaultValue = 0;
        try {
            defaultValue = Integer.parseInt(preferences.getString("timeout", String.valueOf(defaultValue)));
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public boolean isTurnOffWifi() {
        return preferences.getBoolean("turnOffWifi", false);
    }

    public SettingsStore(Context context) {
        this.context = context;
        // Every instance opens the same private file, so settings written through one instance are
        // seen through any other.
        preferences = context.getSharedPreferences("stfu", Context.MODE_PRIVATE);
    }
}
