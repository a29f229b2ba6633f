/*
 * Presents the app's settings screen, loaded from a preference XML, and writes each change a user
 * makes straight into a SettingsStore through per-preference listeners. onCreate builds the store
 * first, picks the theme and language from it, then either answers a launcher shortcut request and
 * finishes, or loads the XML and wires every entry in initPreferences. Whenever the activity
 * pauses, saveSettings copies every widget's state into the store again and restarts the running
 * Screen service and the ReceiverService so the new values take effect. toggleService starts or
 * stops the Screen service, and a broadcast receiver, registered only between onResume and
 * onPause, keeps the start/stop labels in step.
 */
package de.solnenor.keepiton.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import android.support.v4.app.ActivityCompat;

import app.util.AppUtils;

import de.solnenor.keepiton.KeepItOnActivity;
import de.solnenor.keepiton.R;
import de.solnenor.keepiton.SelectAppsActivity;
import de.solnenor.keepiton.app.ScreenOnApplication;
import de.solnenor.keepiton.service.ReceiverService;
import de.solnenor.keepiton.service.Screen;

import java.util.List;
import java.util.Locale;

/**
 * Silences the lint warning about exporting a PreferenceActivity.
 */
@SuppressLint("ExportedPreferenceActivity")
public class SettingsActivity extends PreferenceActivity {

    /**
     * Built in onCreate before the theme is set. Every handler and lifecycle method below reads or
     * writes through it, so nothing may touch it earlier.
     */
    private SettingsStore settings;

    /**
     * Parent group from which optional entries are removed at runtime when the device or installed
     * apps cannot serve them.
     */
    protected PreferenceScreen widgetSettingsScreen;
    protected Preference ratePreference;
    protected Preference contactPreference;
    protected Preference donatePreference;
    protected Preference privacyPreference;
    protected Preference startStopPreference;
    protected Preference notificationSettingsPreference;
    protected Preference selectAppPreference;
    protected Preference versionPreference;

    /**
     * Stays null until onCreateOptionsMenu has run, which is why each method that relabels it
     * checks for null first.
     */
    private MenuItem menuStartItem;

    private ListPreference modePreference;
    private ListPreference timeoutPreference;
    private CheckBoxPreference onAppPreference;
    private CheckBoxPreference onAppClosedPreference;
    private CheckBoxPreference usbChargingPreference;
    private CheckBoxPreference usbDataPreference;
    private CheckBoxPreference startForegroundPreference;
    private CheckBoxPreference notificationNoIconPreference;
    private CheckBoxPreference closeAfterStartPreference;
    private CheckBoxPreference turnOffWifiPreference;
    private CheckBoxPreference autostartPreference;
    private ListPreference languagePreference;
    private ListPreference themePreference;
    private CheckBoxPreference disableOnLowBatteryPreference;
    private CheckBoxPreference enableOnScreenOnPreference;
    private CheckBoxPreference disableOnScreenOffPreference;
    private CheckBoxPreference enableOnStartPreference;
    private CheckBoxPreference disableOnStartPreference;
    private CheckBoxPreference showToastPreference;
    private CheckBoxPreference headsetPreference;
    private CheckBoxPreference bluetoothPreference;
    private CheckBoxPreference samsungDeXPreference;

    /**
     * Starts as the invalid id and is replaced by the widget id extra when the activity is
     * launched to configure a widget. onCreate sends it back in the result either way.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause.
     */
    private MenuRefreshReceiver refreshReceiver;
    /**
     * Guards both calls: unregistering a receiver that is not registered throws
     * IllegalArgumentException, and registering twice would deliver each broadcast twice.
     */
    private boolean receiverRegistered = false;

    /**
     * Tags the accessibility settings launch so onActivityResult can recognise its reply. The
     * parameter of that method has the same name, so it reads this one as this.requestCode.
     */
    private final int requestCode = 123;
    /**
     * Set once in initPreferences. onDonateClicked reads it to choose between the helper app's
     * launch intent and a store page.
     */
    private boolean donateInstalled = false;

    /**
     * Inner, so it can call the activity's updateMenuItem. It reacts to any broadcast matching the
     * refresh filter given in onResume and ignores the intent's contents.
     */
    protected class MenuRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            updateMenuItem();
        }
    }

    /**
     * Before API 33 notifications need no runtime permission, so the check passes. On newer
     * versions it reflects the current grant state.
     */
    private boolean hasNotificationPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        return checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Called from every onResume on a restricted device, so without the stored opt-out it would
     * pop up each time the screen returns. The message is formatted with the raw manufacturer
     * string. The yes button only dismisses, while the neutral button records the opt-out and the
     * dialog closes on its own.
     */
    private void showDeviceNotSupportedDialog() {

        if (settings.isDontShowIncompatibleMessage()) {
            return;
        }

        new AlertDialog.Builder(SettingsActivity.this)
                .setTitle(getString(R.string.app_name))
                .setMessage(String.format(Locale.getDefault(),
                        getString(R.string.deviceNotSupported),
                        Build.MANUFACTURER
                ))
                .setPositiveButton(android.R.string.yes,
                        (dialog, which) ->
                                dismissDialog(dialog, which))
                .setNeutralButton(R.string.dontShowAgain,
                        this::onDontShowAgain)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onDontShowAgain(DialogInterface dialog, int which) {

        settings.setDontShowIncompatibleMessage(true);
    }

    /**
     * Matches lowercase substrings of the manufacturer. The first name counts only on API 29 (Q);
     * the second counts on any version.
     */
    private boolean isRestrictedDevice() {

        String manufacturer = Build.MANUFACTURER;

        return
                (
                        manufacturer.toLowerCase()
                                .contains("samsung")
                                && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                )
                        || manufacturer.toLowerCase()
                        .contains("xiaomi");
    }

    /**
     * Both buttons share one listener, and openAccessibilitySettings tells them apart by the
     * button code it receives.
     */
    private void showAccessibilityDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener =
                (dialog, which) -> openAccessibilitySettings(dialog, which);

        builder.setMessage(getText(R.string.onAppAccessibilityService))
                .setTitle(R.string.app_name)
                .setPositiveButton(getText(android.R.string.yes),
                        dialogClickListener)
                .setNegativeButton(getText(android.R.string.no),
                        dialogClickListener)
                .show();
    }

    /**
     * The positive button opens the system accessibility list with this class's request code, and
     * the reply is handled in onActivityResult. Any other button unticks the onApp box. setChecked
     * does not run the change listener, so the stored flag, already set to true by onOnAppChanged,
     * is corrected only when saveSettings copies the box state on pause.
     */
    private void openAccessibilitySettings(DialogInterface dialog,
                                           int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent accessibilityIntent =
                    new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // NO_HISTORY keeps the system settings page off the back stack once the user leaves
            // it.
            accessibilityIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(accessibilityIntent, requestCode);
        } else {
            onAppPreference.setChecked(false);
            dialog.dismiss();
        }
    }

    /**
     * The start/stop preference title is always updated. The toolbar item is relabelled only after
     * the menu exists, so an early return still leaves the preference correct.
     */
    private void updateMenuItem() {

        if (AppUtils.isScreenServiceRunning(getApplicationContext())) {
            startStopPreference.setTitle(getString(R.string.stop));
            if (menuStartItem == null) {
                return;
            }
            menuStartItem.setTitle(getString(R.string.stop))
                    .setIcon(R.drawable.ic_lock_power_off_alpha);
        } else {
            startStopPreference.setTitle(getString(R.string.start));
            if (menuStartItem == null) {
                return;
            }
            menuStartItem.setTitle(getString(R.string.start))
                    .setIcon(R.drawable.ic_notification);
        }
    }

    /**
     * Used from onCreate, where the activity is already being built, so no restart is requested.
     */
    private void applyLanguage(String language) {

        saveLanguage(language, false);
    }

    /**
     * Applies the locale and refreshes the list summary. The code is not written to the store
     * here; saveSettings copies the list's value when the activity pauses. With restart true the
     * activity is recreated so every string is reloaded in the new locale.
     */
    private void saveLanguage(String language, boolean restart) {

        AppUtils.setAppLocale(getApplicationContext(), language);
        // Null while onCreate runs, because applyLanguage is called before initPreferences has
        // looked the list up.
        if (languagePreference != null) {
            languagePreference.setSummary(languageName(language));
        }
        if (restart) {
            restartActivity();
        }
    }

    /**
     * Maps a locale code to its display label. Comparison ignores case, so "PT_br" gives the
     * Brazilian Portuguese label. Any unlisted code falls through to the default label, and a null
     * argument throws NullPointerException at the first comparison.
     */
    private String languageName(String language) {

        if (language.equalsIgnoreCase("en")) {
            return getString(R.string.settingsLanguageEnglish);
        }
        if (language.equalsIgnoreCase("de")) {
            return getString(R.string.settingsLanguageGerman);
        }
        if (language.equalsIgnoreCase("ru")) {
            return getString(R.string.settingsLanguageRussian);
        }
        if (language.equalsIgnoreCase("it")) {
            return getString(R.string.settingsLanguageItalian);
        }
        if (language.equalsIgnoreCase("es")) {
            return getString(R.string.settingsLanguageSpanish);
        }
        if (language.equalsIgnoreCase("tr")) {
            return getString(R.string.settingsLanguageTurkish);
        }
        if (language.equalsIgnoreCase("pl")) {
            return getString(R.string.settingsLanguagePolish);
        }
        if (language.equalsIgnoreCase("pt_BR")) {
            return getString(R.string.settingsLanguagePortugueseBrazil);
        }
        if (language.equalsIgnoreCase("sr")) {
            return getString(R.string.settingsLanguageSerbian);
        }
        if (language.equalsIgnoreCase("sv")) {
            return getString(R.string.settingsLanguageSwedish);
        }
        if (language.equalsIgnoreCase("fr")) {
            return getString(R.string.settingsLanguageFrench);
        }
        if (language.equalsIgnoreCase("fa")) {
            return getString(R.string.settingsLanguagePersian);
        }
        if (language.equalsIgnoreCase("zh_TW")) {
            return getString(R.string.settingsLanguageTraditionalChinese);
        }
        if (language.equalsIgnoreCase("zh_CN")) {
            return getString(R.string.settingsLanguageSimplifiedChinese);
        }
        if (language.equalsIgnoreCase("bg")) {
            return getString(R.string.settingsLanguageBulgarian);
        }
        if (language.equalsIgnoreCase("hr")) {
            return getString(R.string.settingsLanguageCroatian);
        }
        if (language.equalsIgnoreCase("bn")) {
            return getString(R.string.settingsLanguageBengali);
        }
        if (language.equalsIgnoreCase("ms")) {
            return getString(R.string.settingsLanguageMalaysian);
        }
        if (language.equalsIgnoreCase("in")) {
            return getString(R.string.settingsLanguageIndonesian);
        }

        return getString(R.string.settingsLanguageDefault);
    }

    /**
     * Only the codes 0 and 10 have labels. Any other value yields null, which leaves the summary
     * empty.
     */
    private String screenModeLabel(int mode) {

        return switch (mode) {
            case 0 -> getString(R.string.screenModeDim);
            case 10 -> getString(R.string.screenModeBright);
            default -> null;
        };
    }

    /**
     * 1 is the same code onCreate checks to pick the dark style. Unknown codes give null.
     */
    private String themeLabel(int theme) {

        return switch (theme) {
            case 0 -> getString(R.string.themeLight);
            case 1 -> getString(R.string.themeDark);
            default -> null;
        };
    }

    /**
     * Covers only the listed values: 45 maps to the timeout45 string, while 50 returns null and
     * leaves the timeout summary empty.
     */
    private String timeoutLabel(int timeout) {

        return switch (timeout) {
            case 0 -> getString(R.string.timeout0);
            case 1 -> getString(R.string.timeout1);
            case 5 -> getString(R.string.timeout5);
            case 10 -> getString(R.string.timeout10);
            case 15 -> getString(R.string.timeout15);
            case 30 -> getString(R.string.timeout30);
            case 45 -> getString(R.string.timeout45);
            case 60 -> getString(R.string.timeout60);
            case 120 -> getString(R.string.timeout120);
            case 180 -> getString(R.string.timeout180);
            case 240 -> getString(R.string.timeout240);
            case 300 -> getString(R.string.timeout300);
            case 360 -> getString(R.string.timeout360);
            case 420 -> getString(R.string.timeout420);
            case 480 -> getString(R.string.timeout480);
            case 540 -> getString(R.string.timeout540);
            case 600 -> getString(R.string.timeout600);
            default -> null;
        };
    }

    /**
     * Needs addPreferencesFromResource to have run, because findPreference returns null for keys
     * that are not loaded and the calls below would then throw. Each cast assumes the XML declares
     * that key with the matching class; a mismatch throws ClassCastException. Summaries are seeded
     * from the store and each entry gets a listener that writes changes back.
     */
    private void initPreferences() {

        widgetSettingsScreen =
                (PreferenceScreen)findPreference("widgetSettings");

        modePreference = (ListPreference)findPreference("mode");
        modePreference.setSummary(screenModeLabel(settings.getMode()));
        modePreference.setOnPreferenceChangeListener(
                this::onModeChanged
        );

        timeoutPreference = (ListPreference)findPreference("timeout");
        timeoutPreference.setSummary(timeoutLabel(settings.getTimeout()));
        timeoutPreference.setOnPreferenceChangeListener(
                this::onTimeoutChanged
        );

        // Shown ticked only when the stored flag is set and the accessibility service is actually
        // enabled, so a service switched off elsewhere reads as unticked.
        onAppPreference = (CheckBoxPreference)findPreference("onApp");
        onAppPreference.setChecked(
                settings.isOnApp()
                        && AppUtils.isAccessibilityServiceEnabled(
                                getApplicationContext()
                        )
        );
        onAppPreference.setOnPreferenceChangeListener(
                this::onOnAppChanged
        );

        onAppClosedPreference =
            (CheckBoxPreference)findPreference("onAppClosed");
        onAppClosedPreference.setChecked(settings.isOnAppClosed());
        onAppClosedPreference.setOnPreferenceChangeListener(
                this::onOnAppClosedChanged
        );

        // No setChecked here, so these boxes show whatever state the preference framework loaded
        // for their keys. saveSettings later copies that state into the store.
        usbChargingPreference =
                (CheckBoxPreference)findPreference("usbCharging");
        usbChargingPreference.setOnPreferenceChangeListener(
                this::onUsbChargingChanged
        );

        usbDataPreference = (CheckBoxPreference)findPreference("usbData");
        usbDataPreference.setOnPreferenceChangeListener(
                this::onUsbDataChanged
        );

        headsetPreference =
                (CheckBoxPreference)findPreference("headset");
        headsetPreference.setOnPreferenceChangeListener(
                this::onHeadsetChanged
        );

        bluetoothPreference =
            (CheckBoxPreference)findPreference("bluetooth");
        bluetoothPreference.setOnPreferenceChangeListener(
                this::onBluetoothChanged
        );

        samsungDeXPreference =
            (CheckBoxPreference)findPreference("samsungDeX");
        samsungDeXPreference.setOnPreferenceChangeListener(
                this::onSamsungDeXChanged
        );

        // The removed preference object stays in its field, so saveSettings can still read
        // isChecked from it without a null check.
        if (!Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            widgetSettingsScreen.removePreference(samsungDeXPreference);
        }

        startForegroundPreference =
                (CheckBoxPreference)findPreference("checkBoxStartForeground");
        startForegroundPreference.setOnPreferenceChangeListener(
                this::onStartForegroundChanged
        );

        notificationNoIconPreference =
                (CheckBoxPreference)findPreference("notificationNoIcon");
        notificationNoIconPreference.setOnPreferenceChangeListener(
                this::onNotificationNoIconChanged
        );

        notificationSettingsPreference =
                findPreference("settingsNotificationSettingsChange");

        // The per-app notification settings action exists from API 26 (O), so older versions lose
        // the entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationSettingsPreference.setOnPreferenceClickListener(
                    this::openNotificationSettings
            );
        } else {
            widgetSettingsScreen.removePreference(notificationSettingsPreference
            );
        }

        turnOffWifiPreference =
                (CheckBoxPreference)findPreference("turnOffWifi");
        turnOffWifiPreference.setOnPreferenceChangeListener(
                this::onTurnOffWifiChanged
        );

        autostartPreference =
                (CheckBoxPreference)findPreference("autostart");
        autostartPreference.setOnPreferenceChangeListener(
                this::onAutostartChanged
        );

        languagePreference = (ListPreference)findPreference("language");
        languagePreference.setSummary(
                languageName(settings.getLanguage())
        );
        languagePreference.setOnPreferenceChangeListener(
                this::onLanguageChanged
        );

        themePreference = (ListPreference)findPreference("theme");
        themePreference.setSummary(themeLabel(settings.getTheme()));
        themePreference.setOnPreferenceChangeListener(
                this::onThemeChanged
        );

        startStopPreference = findPreference("startstop");
        startStopPreference.setOnPreferenceClickListener(
                this::onStartStopClicked
        );

        closeAfterStartPreference =
                (CheckBoxPreference)findPreference("closeAfterStart");
        closeAfterStartPreference.setOnPreferenceChangeListener(
                this::onCloseAfterStartChanged
        );

        disableOnLowBatteryPreference =
                (CheckBoxPreference)findPreference("disableOnLowBattery");
        disableOnLowBatteryPreference.setOnPreferenceChangeListener(
                this::onDisableOnLowBatteryChanged
        );

        enableOnScreenOnPreference =
                (CheckBoxPreference)findPreference("enableOnScreenOn");
        enableOnScreenOnPreference.setOnPreferenceChangeListener(
                this::onEnableOnScreenOnChanged
        );

        disableOnScreenOffPreference =
                (CheckBoxPreference)findPreference("disableOnScreenOff");
        disableOnScreenOffPreference.setOnPreferenceChangeListener(
                this::onDisableOnScreenOffChanged
        );

        enableOnStartPreference =
                (CheckBoxPreference)findPreference("enableOnStart");
        enableOnStartPreference.setOnPreferenceChangeListener(
                this::onEnableOnStartChanged
        );

        disableOnStartPreference =
                (CheckBoxPreference)findPreference("disableOnStart");
        disableOnStartPreference.setOnPreferenceChangeListener(
                this::onDisableOnStartChanged
        );

        showToastPreference =
                (CheckBoxPreference)findPreference("showToast");
        showToastPreference.setOnPreferenceChangeListener(
                this::onShowToastChanged
        );

        // If the package lookup throws, version stays null and both the version summary and the
        // contact subject show the text "null".
        String version = null;
        versionPreference = findPreference("version");
        try {
            version =
                    getPackageManager().getPackageInfo(
                            getPackageName(),
                            0
                    ).versionName
                    + " ("
                    + getPackageManager().getPackageInfo(
                            getPackageName(),
                            0
                    ).versionCode
                    + ")";
        } catch (Exception ignored) {
        }

        versionPreference.setSummary(
                getString(R.string.version)
                        + ": "
                        + version
        );

        // Store page for this package. NO_HISTORY and NEW_DOCUMENT keep it out of this task's back
        // stack.
        Intent rateIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName())
        ).addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        PackageManager manager = getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that can receive an implicit launch. An empty
        // list means nothing can open the link, and the entry is removed below.
        List<ResolveInfo> rateActivities =
                manager.queryIntentActivities(
                        rateIntent, PackageManager.MATCH_DEFAULT_ONLY
                );
        ratePreference = findPreference("rate");
        ratePreference.setOnPreferenceClickListener(
                preference -> onRateClicked(rateIntent, preference)
        );

        if (rateActivities.size() == 0) {
            widgetSettingsScreen.removePreference(ratePreference);
        }

        // SENDTO with a bare mailto: URI limits the handlers to mail apps. The subject carries the
        // app name and version string.
        Intent contactIntent = new Intent(Intent.ACTION_SENDTO);
        contactIntent.setData(Uri.parse("mailto:"));
        contactIntent.putExtra(
                Intent.EXTRA_EMAIL,
                new String[]{"feedback@developer.example"}
        );
        contactIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                getString(R.string.app_name)
                        + " "
                        + version
        );

        List<ResolveInfo> contactActivities =
                manager.queryIntentActivities(
                        contactIntent, PackageManager.MATCH_DEFAULT_ONLY);
        contactPreference = findPreference("contact");
        contactPreference.setOnPreferenceClickListener(
                preference -> onContactClicked(contactIntent, preference)
        );

        // Removed when no mail app is installed, the same way as the rate entry.
        if (contactActivities.size() == 0) {
            widgetSettingsScreen.removePreference(contactPreference);
        }

        privacyPreference = findPreference("privacy");
        privacyPreference.setOnPreferenceClickListener(
                this::onPrivacyClicked
        );

        // Null when the helper package is not installed, in which case donateInstalled stays
        // false. onDonateClicked uses this captured intent only when that flag is true, so a null
        // intent is never started.
        Intent donateIntent =
                getPackageManager().getLaunchIntentForPackage(
                        "com.example.donate"
                );

        if (donateIntent != null) {
            donateInstalled = manager.queryIntentActivities(
                    donateIntent, PackageManager.MATCH_DEFAULT_ONLY
            ).size() > 0;
        }

        donatePreference = findPreference("donate");
        // Without the helper app the summary keeps its XML text.
        if (donateInstalled) {
            donatePreference.setSummary(
                    getString(R.string.donateSummary));
        }
        donatePreference.setOnPreferenceClickListener(
                preference -> onDonateClicked(donateIntent, preference)
        );

        // The count comes from the store and is formatted into the appCount pattern. onResume
        // refreshes it after returning from the app picker.
        selectAppPreference = findPreference("selectApp");
        selectAppPreference.setSummary(
                String.format(
                        Locale.getDefault(),
                        getString(R.string.appCount),
                        settings.getAppListSize()
                )
        );
        // App selection only works through the accessibility service, so the entry is greyed out
        // while the service is off.
        selectAppPreference.setEnabled(
                AppUtils.isAccessibilityServiceEnabled(
                        getApplicationContext()
                )
        );
        selectAppPreference.setOnPreferenceClickListener(
                this::onSelectAppClicked
        );
    }

    /**
     * The list hands over its entry value as a string. It is parsed first, so a non-numeric value
     * throws before anything is stored. The raw string goes to the store and the parsed number
     * picks the label. Returning true lets the list keep the new value.
     */
    private boolean onModeChanged(Preference preference, Object value) {

        int mode = Integer.parseInt(value.toString());
        settings.setMode(value.toString());
        preference.setSummary(screenModeLabel(mode));
        return true;
    }

    /**
     * Same order as onModeChanged: parse, store the raw string, then relabel.
     */
    private boolean onTimeoutChanged(Preference preference, Object value) {

        int timeout = Integer.parseInt(value.toString());
        settings.setTimeout(value.toString());
        preference.setSummary(timeoutLabel(timeout));
        return true;
    }

    /**
     * Checkbox listeners receive the new state as a Boolean and store it at once. Returning true
     * lets the box keep that state.
     */
    private boolean onNotificationNoIconChanged(Preference preference,
                                                Object value) {

        settings.setNotificationNoIcon((Boolean) value);
        return true;
    }

    /**
     * Opens this app's page in the system notification settings. Returning true marks the click as
     * handled.
     */
    private boolean openNotificationSettings(Preference preference) {

        Intent settingsIntent =
                new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

        settingsIntent.putExtra(
                Settings.EXTRA_APP_PACKAGE,
                getPackageName()
        );

        startActivity(settingsIntent);
        return true;
    }

    private boolean onTurnOffWifiChanged(Preference preference,
                                         Object value) {

        settings.setTurnOffWifi((Boolean) value);
        return true;
    }

    private boolean onAutostartChanged(Preference preference,
                                       Object value) {

        settings.setAutostart((Boolean) value);
        return true;
    }

    /**
     * Sets the summary, then saveLanguage applies the locale and recreates the activity.
     */
    private boolean onLanguageChanged(Preference preference, Object value) {

        preference.setSummary(languageName(value.toString()));
        saveLanguage(value.toString(), true);
        return true;
    }

    /**
     * The theme is stored before the restart because the new instance's onCreate reads it from the
     * store to choose its style.
     */
    private boolean onThemeChanged(Preference preference, Object value) {

        int theme = Integer.parseInt(value.toString());
        settings.setTheme(value.toString());
        preference.setSummary(themeLabel(theme));
        restartActivity();
        return true;
    }

    /**
     * Clicking the entry toggles the service exactly as the toolbar item does.
     */
    private boolean onStartStopClicked(Preference preference) {

        toggleService();
        return true;
    }

    private boolean onCloseAfterStartChanged(Preference preference,
                                             Object value) {

        settings.setCloseAfterStart((Boolean) value);
        return true;
    }

    private boolean onDisableOnLowBatteryChanged(Preference preference,
                                                 Object value) {

        settings.setDisableOnLowBattery((Boolean) value);
        return true;
    }

    private boolean onEnableOnScreenOnChanged(Preference preference,
                                              Object value) {

        settings.setEnableOnScreenOn((Boolean) value);
        return true;
    }

    /**
     * The flag is stored as soon as the box changes. If the box is ticked while the accessibility
     * service is off, the user is sent toward the system settings; refusing there unticks the box
     * again.
     */
    private boolean onOnAppChanged(Preference preference,
                                   Object value) {

        Boolean enabled = (Boolean) value;
        settings.setOnApp(enabled);
        if (enabled
                && !AppUtils.isAccessibilityServiceEnabled(
                        getApplicationContext())) {

            showAccessibilityDialog();
        }
        return true;
    }

    private boolean onDisableOnScreenOffChanged(Preference preference,
                                                Object value) {

        settings.setDisableOnScreenOff((Boolean) value);
        return true;
    }

    private boolean onEnableOnStartChanged(Preference preference,
                                           Object value) {

        settings.setEnableOnStart((Boolean) value);
        return true;
    }

    private boolean onDisableOnStartChanged(Preference preference,
                                            Object value) {

        settings.setDisableOnStart((Boolean) value);
        return true;
    }

    private boolean onShowToastChanged(Preference preference,
                                       Object value) {

        settings.setShowToast((Boolean) value);
        return true;
    }

    /**
     * startActivity throws when no activity can handle the intent, for example if the store app is
     * removed after the check in initPreferences. The exception is swallowed and the click still
     * counts as handled.
     */
    private boolean onRateClicked(Intent intent,
                                  Preference preference) {

        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Wraps the mail intent in a chooser titled with the contact summary, so the user picks the
     * mail app each time.
     */
    private boolean onContactClicked(Intent intent,
                                     Preference preference) {

        try {
            startActivity(
                    Intent.createChooser(
                            intent,
                            getText(R.string.contactSummary)
                    )
            );
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Opens the privacy page in whatever app handles web links. Unlike the rate and contact
     * handlers, this launch is not wrapped in a try.
     */
    private boolean onPrivacyClicked(Preference preference) {

        Intent myIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://developer.example/screenon_privacy.html"));
        startActivity(myIntent);
        return true;
    }

    /**
     * Uses the helper app's launch intent when it is installed, otherwise its store page with the
     * same back-stack flags as the rate link.
     */
    private boolean onDonateClicked(Intent intent,
                                    Preference preference) {

        startActivity(donateInstalled
                ? intent
                : new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                                "market://details?id=com.example.donate"
                        )
                ).addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
        );
        return true;
    }

    /**
     * onResume refreshes the app count and enabled state when the picker returns.
     */
    private boolean onSelectAppClicked(Preference preference) {

        startActivity(new Intent(getApplicationContext(),
                SelectAppsActivity.class));
        return true;
    }

    private boolean onOnAppClosedChanged(Preference preference,
                                         Object value) {

        settings.setOnAppClosed((Boolean) value);
        return true;
    }

    private boolean onUsbChargingChanged(Preference preference,
                                         Object value) {

        settings.setUsbCharging((Boolean) value);
        return true;
    }

    private boolean onUsbDataChanged(Preference preference,
                                     Object value) {

        settings.setUsbData((Boolean) value);
        return true;
    }

    private boolean onHeadsetChanged(Preference preference,
                                     Object value) {

        settings.setHeadset((Boolean) value);
        return true;
    }

    private boolean onBluetoothChanged(Preference preference,
                                       Object value) {

        settings.setBluetooth((Boolean) value);
        return true;
    }

    private boolean onSamsungDeXChanged(Preference preference,
                                        Object value) {

        settings.setSamsungDeX((Boolean) value);
        return true;
    }

    private boolean onStartForegroundChanged(Preference preference,
                                             Object value) {

        settings.setCheckBoxStartForeground((Boolean) value);
        return true;
    }

    /**
     * Ticks the onApp box when the reply matches this class's request code, reports RESULT_OK and
     * the service is now on. setChecked does not fire the change listener, so the box state
     * reaches the store through saveSettings on pause. Errors are swallowed and super is always
     * called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        try {
            if (requestCode == this.requestCode
                    && resultCode == RESULT_OK
                    && AppUtils.isAccessibilityServiceEnabled(
                    getApplicationContext())) {

                if (onAppPreference != null
                        && !onAppPreference.isChecked()) {

                    onAppPreference.setChecked(true);
                }
            }
        } catch (Exception ignored) {
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The old instance pauses, which runs saveSettings, and the new instance reads theme and
     * language afresh in onCreate.
     */
    private void restartActivity() {

        finish();
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Returns at once below API 33 and asks only when the permission is missing. The request code
     * 200 is not matched anywhere in this class.
     */
    private void requestNotificationPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        if (!hasNotificationPermission()) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            android.Manifest.permission.POST_NOTIFICATIONS
                    },
                    200
            );
        }
    }

    /**
     * The store is built first because setTheme must run before super.onCreate for the style to
     * apply to the window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        settings = new SettingsStore(getApplicationContext());

        setTheme(
                settings.getTheme() == 1
                ? R.style.AppBaseThemeDark
                : R.style.AppBaseTheme
        );

        super.onCreate(savedInstanceState);
        // Applies the stored locale without restarting, since this instance is still being built.
        applyLanguage(settings.getLanguage());

        ScreenOnApplication.getInstance().registerActivity(this);

        boolean settingsExtra = false;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Widget hosts pass the widget id as an extra; any other launch keeps the invalid default.
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            );
        }

        // A true "settings" extra stops the enable/disable-on-start behaviour further down.
        if (intent.hasExtra("settings")) {
            settingsExtra = intent.getBooleanExtra("settings", false);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // For a launcher shortcut request, the activity returns a shortcut that opens
        // KeepItOnActivity and finishes before any preferences are loaded. Finishing inside
        // onCreate skips onPause, so saveSettings never runs with the unset preference fields.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {

            Intent.ShortcutIconResource iconResource =
                    Intent.ShortcutIconResource.fromContext(
                            getApplicationContext(),
                            R.drawable.ic_launcher
                    );

            Intent newIntent = new Intent();
            newIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_INTENT,
                    new Intent(
                            getApplicationContext(),
                            KeepItOnActivity.class
                    )
            );
            newIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_NAME,
                    getString(R.string.app_name)
            );
            newIntent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    iconResource
            );

            setResult(RESULT_OK, newIntent);
            finish();
            return;
        }

        // Reports success with the widget id so a widget host accepts the configuration.
        setResult(RESULT_OK, resultValue);
        addPreferencesFromResource(R.xml.settings);

        // Must follow addPreferencesFromResource, which loads the entries it looks up.
        initPreferences();

        // Toggle the service on launch unless opened with the "settings" extra.
        boolean autoEnable =
                !settingsExtra
                        && settings.isEnableOnStart()
                        && !AppUtils.isScreenServiceRunning(
                                getApplicationContext()
                        );

        // The two flags cannot both be true, because one needs the service stopped and the other
        // needs it running. For example, with enable-on-start set, the service stopped and no
        // extra, only autoEnable is true and toggleService starts the service; with
        // close-after-start also set, that call finishes the activity here.
        boolean autoDisable =
                !settingsExtra
                        && settings.isDisableOnStart()
                        && AppUtils.isScreenServiceRunning(
                                getApplicationContext()
                        );

        if (autoEnable || autoDisable) {
            toggleService();
        }

        // Created here and registered in onResume, which always follows onCreate.
        refreshReceiver = new MenuRefreshReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        new MenuInflater(this).inflate(R.menu.menu, menu);
        // Stored so toggleService and updateMenuItem can relabel the item later.
        menuStartItem = menu.findItem(R.id.menuStart);
        if (AppUtils.isScreenServiceRunning(getApplicationContext())) {
            menuStartItem.setTitle(getString(R.string.stop))
                    .setIcon(R.drawable.ic_lock_power_off_alpha);
        } else {
            menuStartItem.setTitle(getString(R.string.start))
                    .setIcon(R.drawable.ic_notification);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Copies the current state of every widget into the store, whether or not a listener already
     * did, so changes made with setChecked are persisted too. It runs on every pause and again
     * from the save menu item. Then it refreshes the home-screen widget, restarts a running Screen
     * service quietly, stops the ReceiverService and restarts it only if a trigger needs it.
     */
    private void saveSettings() {

        settings.setMode(modePreference.getValue());
        settings.setTimeout(timeoutPreference.getValue());
        settings.setUsbCharging(usbChargingPreference.isChecked());
        settings.setUsbData(usbDataPreference.isChecked());
        settings.setLanguage(languagePreference.getValue());
        settings.setCheckBoxStartForeground(
                startForegroundPreference.isChecked()
        );
        settings.setNotificationNoIcon(
                notificationNoIconPreference.isChecked()
        );
        settings.setCloseAfterStart(
                closeAfterStartPreference.isChecked()
        );
        settings.setDisableOnLowBattery(
                disableOnLowBatteryPreference.isChecked()
        );
        settings.setDisableOnScreenOff(
                disableOnScreenOffPreference.isChecked()
        );
        settings.setEnableOnScreenOn(
                enableOnScreenOnPreference.isChecked()
        );
        settings.setEnableOnStart(
                enableOnStartPreference.isChecked()
        );
        settings.setDisableOnStart(
                disableOnStartPreference.isChecked()
        );
        settings.setHeadset(
                headsetPreference.isChecked()
        );
        settings.setBluetooth(
                bluetoothPreference.isChecked()
        );
        settings.setSamsungDeX(
                samsungDeXPreference.isChecked()
        );
        settings.setTheme(themePreference.getValue());
        settings.setTurnOffWifi(turnOffWifiPreference.isChecked());
        settings.setAutostart(autostartPreference.isChecked());
        settings.setOnApp(onAppPreference.isChecked());
        settings.setOnAppClosed(onAppClosedPreference.isChecked());

        // The widget is redrawn right after the store is updated, so it reflects the new values.
        AppUtils.updateScreenOnWidget(getApplicationContext());

        if (AppUtils.isScreenServiceRunning(getApplicationContext())) {

            // Restart the running service without a toast so the new settings apply.
            ScreenOnApplication.suppressDisableToast = true;

            stopService(
                    new Intent(
                            getApplicationContext(),
                            Screen.class
                    ).putExtra(
                            "com.example.keepiton.NO_TOAST",
                            true
                    )
            );
            startService(
                    new Intent(
                            getApplicationContext(),
                            Screen.class
                    ).putExtra(
                            "com.example.keepiton.SERVICE_STARTED",
                            true
                    ).putExtra(
                            "com.example.keepiton.NO_TOAST",
                            true
                    )
            );
        }

        // Stopped every time so the checks below decide afresh whether it should run with the new
        // settings.
        stopService(
                new Intent(
                        getApplicationContext(),
                        ReceiverService.class
                )
        );

        // cancelAll removes every notification this app has posted.
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(
                        Context.NOTIFICATION_SERVICE
                );

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        // The receiver service is needed only when at least one of these six triggers is on. If
        // all are off it stays stopped after the stopService call above.
        if (settings.isHeadset()
                || settings.isBluetooth()
                || settings.isUsbData()
                || settings.isUsbCharging()
                || settings.isSamsungDeX()
                || settings.isEnableOnScreenOn()) {

            // From API 26 (O) a service started this way must call startForeground soon after it
            // starts, or the platform stops the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(
                        new Intent(
                                getApplicationContext(),
                                ReceiverService.class
                        )
                );
            } else {
                startService(
                        new Intent(
                                getApplicationContext(),
                                ReceiverService.class
                        )
                );
            }
        }
    }

    /**
     * Reads the running state, then stops or starts the Screen service and relabels both controls
     * at once without waiting for a refresh broadcast. Start intents carry the started extra and
     * use a foreground start from API 26. The close-after-start setting finishes the activity
     * after either direction. The widget is still updated afterwards, because finish does not end
     * this method.
     */
    private void toggleService() {

        if (AppUtils.isScreenServiceRunning(
                getApplicationContext())) {

            stopService(
                    new Intent(
                            getApplicationContext(),
                            Screen.class
                    )
            );
            startStopPreference.setTitle(getString(R.string.start));
            if (menuStartItem != null) {
                menuStartItem.setTitle(
                        getString(R.string.start)
                ).setIcon(R.drawable.ic_notification);
            }
        } else {

            Intent intent = new Intent(
                    getApplicationContext(),
                    Screen.class
            ).putExtra(
                    "com.example.keepiton.SERVICE_STARTED",
                    true
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            startStopPreference.setTitle(getString(R.string.stop));
            if (menuStartItem != null) {
                menuStartItem.setTitle(
                        getString(R.string.stop)).setIcon(
                                R.drawable.ic_lock_power_off_alpha
                );
            }
        }

        if (settings.isCloseAfterStart()) {
            finish();
        }

        AppUtils.updateScreenOnWidget(getApplicationContext());
    }

    /**
     * The save item writes everything and closes the screen; the pause that follows writes it all
     * a second time. Every item, known or not, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSave:
                saveSettings();
                finish();
                break;
            case R.id.menuStart:
                toggleService();
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saving happens on every pause, so leaving by the back button, home button or restart all
        // persist the current state.
        saveSettings();
        if (receiverRegistered) {
            unregisterReceiver(refreshReceiver);
            receiverRegistered = false;
        }
        super.onPause();
    }

    /**
     * The receiver is registered before anything else so broadcasts sent while the screen is
     * visible relabel the controls.
     */
    @Override
    protected void onResume() {
        if (!receiverRegistered) {
            // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps' broadcasts out. Older
            // versions register without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                        refreshReceiver,
                        new IntentFilter(
                                "com.example.keepiton.REFRESH"),
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                registerReceiver(
                        refreshReceiver,
                        new IntentFilter(
                                "com.example.keepiton.REFRESH")
                );
            }
            receiverRegistered = true;
        }

        // Checked on every resume. showDeviceNotSupportedDialog itself honours the stored opt-out.
        if (isRestrictedDevice()) {
            showDeviceNotSupportedDialog();
        }

        // Any exception while refreshing the app picker and the onApp box is ignored so the rest
        // of resume still runs.
        try {
            selectAppPreference.setEnabled(
                    AppUtils.isAccessibilityServiceEnabled(
                            getApplicationContext()
                    )
            );
            selectAppPreference.setSummary(
                    String.format(
                            Locale.getDefault(),
                            getString(R.string.appCount),
                            settings.getAppListSize()
                    )
            );
            // The user may enable or disable the accessibility service in system settings while
            // away, so on each resume the checkbox is cleared when the service is off, and ticked
            // when it is on and the stored flag is set.
            if (!AppUtils.isAccessibilityServiceEnabled(
                    getApplicationContext())) {

                if (onAppPreference != null
                        && onAppPreference.isChecked()) {

                    onAppPreference.setChecked(false);
                }
            } else if (settings.isOnApp() && AppUtils.isAccessibilityServiceEnabled(
                    getApplicationContext())) {

                if (onAppPreference != null
                        && !onAppPreference.isChecked()) {

                    onAppPreference.setChecked(true);
                }
            }
        } catch (Exception ignored) {
        }

        // Catches start/stop changes that happened while the receiver was unregistered.
        updateMenuItem();

        // Asks on every resume for as long as the permission is not granted.
        if (!hasNotificationPermission()) {
            requestNotificationPermission();
        }

        super.onResume();
    }
}
