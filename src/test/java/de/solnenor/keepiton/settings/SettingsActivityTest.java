/*
 * Drives SettingsActivity under Robolectric with helpers and state inherited from AppTest. It
 * checks that stored values show as preference summaries and that changes reach SettingsStore. It
 * also checks that theme and language changes restart the screen, that the start/stop entry, menu
 * and tile start and stop Screen, that opening the activity can toggle keep-on, that side entries
 * depend on the device, and that widget configuration answers OK.
 */
package de.solnenor.keepiton.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.solnenor.keepiton.AppTest;
import de.solnenor.keepiton.R;
import de.solnenor.keepiton.service.CurrentAppAccessibilityService;
import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.service.ScreenOnTile;

public class SettingsActivityTest extends AppTest {

    /**
     * setup() takes the activity through creation and resume, so its preferences and listeners
     * exist; the intent lets each test choose the launch action and extras.
     */
    private SettingsActivity open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Calls the registered listener directly instead of going through the UI, so the preference's
     * own value is not set here and the listener's return value is ignored; a preference with no
     * listener throws a NullPointerException.
     */
    private static void change(Preference preference, Object value) {
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void opensWithTheStoredSummariesAndStoresChanges() {
        set("mode", "10");
        set("timeout", "15");
        set("theme", "1");
        set("language", "en");
        // The controller is kept so the test can drive pause and resume later.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Each stored value is shown by its display name, e.g. timeout "15" appears as "15
        // minutes".
        assertEquals("Bright", settings.findPreference("mode").getSummary());
        assertEquals("15 minutes", settings.findPreference("timeout").getSummary());
        assertEquals("Dark", settings.findPreference("theme").getSummary());
        assertEquals("English", settings.findPreference("language").getSummary());

        ListPreference timeout = (ListPreference) settings.findPreference("timeout");
        // A change through the listener updates both the summary and the stored int at once,
        // without any pause.
        change(timeout, "30");
        assertEquals("30 minutes", timeout.getSummary());
        assertEquals(30, new SettingsStore(app).getTimeout());

        ((CheckBoxPreference) settings.findPreference("headset")).setChecked(true);
        // The headset box is set without its listener, and the store is read only after pause.
        controller.pause();
        assertTrue(new SettingsStore(app).isHeadset());

        // With the accessibility service on, the on-app box the user clears stays clear on return.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The entry uses the package/fully-qualified-class form for the app's own service.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + CurrentAppAccessibilityService.class.getName());
        CheckBoxPreference onApp = (CheckBoxPreference) settings.findPreference("onApp");
        change(onApp, false);
        // Resuming and pausing again takes the return path, after which both the box and the
        // stored flag must still be false.
        controller.resume().pause();
        assertFalse(onApp.isChecked());
        assertFalse(new SettingsStore(app).isOnApp());
    }

    @Test
    public void themeAndLanguageChangesRestartIt() {
        SettingsActivity settings = open(new Intent());
        change(settings.findPreference("theme"), "1");
        assertEquals(1, new SettingsStore(app).getTheme());
        // The new SettingsActivity is only looked up as the next started intent, not run.
        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // A fresh instance is opened because the first one is already finishing.
        settings = open(new Intent());
        change(settings.findPreference("language"), "de");
        assertEquals("German", settings.findPreference("language").getSummary());
        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startStopEntryStartsScreenAndClosesThenTheMenuStopsIt() {
        SettingsActivity settings = open(new Intent());
        Preference startStop = settings.findPreference("startstop");
        // With closeAfterStart left at its default, the click starts Screen with the STARTED
        // extra, flips the title to "Stop" and finishes the activity.
        click(startStop);
        Intent started = nextStarted();
        assertEquals(Screen.class.getName(), target(started));
        assertTrue(started.hasExtra(STARTED));
        assertEquals("Stop", startStop.getTitle());
        assertTrue(settings.isFinishing());

        set("closeAfterStart", false);
        running(Screen.class);
        settings = open(new Intent());
        shadowOf(settings).clickMenuItem(R.id.menuStart);
        assertEquals(Screen.class.getName(), target(nextStopped()));
        assertEquals("Start", settings.findPreference("startstop").getTitle());
        assertFalse(settings.isFinishing());

        // Open while keep-on runs, the entry and the menu follow a stop from the tile.
        settings = open(new Intent());
        Robolectric.buildService(ScreenOnTile.class).create().get().onClick();
        // One main-looper task is run after the tile click before the stop is looked for.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(Screen.class.getName(), target(nextStopped()));
        // running() with no classes and idle() let the open activity see that nothing runs before
        // its title and menu item are read.
        running();
        idle();
        assertEquals("Start", settings.findPreference("startstop").getTitle());
        assertEquals("Start", shadowOf(settings).getOptionsMenu().findItem(R.id.menuStart).getTitle().toString());
    }

    @Test
    public void enableAndDisableOnStartToggleWhenOpened() {
        set("enableOnStart", true);
        set("disableOnStart", true);
        // The "settings" extra marks an explicit settings visit, so nothing is started even with
        // both flags on.
        open(new Intent().putExtra("settings", true));
        assertNull(nextStarted());

        // Without the extra and with nothing running, opening starts Screen; with Screen running,
        // the same open stops it.
        open(new Intent());
        assertEquals(Screen.class.getName(), target(nextStarted()));

        running(Screen.class);
        open(new Intent());
        assertEquals(Screen.class.getName(), target(nextStopped()));
    }

    @Test
    public void sideEntriesFollowTheDevice() {
        SettingsActivity settings = open(new Intent());
        // No mail app resolves yet, so the contact entry is absent.
        assertNull(settings.findPreference("contact"));
        // The version summary has the form "name (code)".
        assertEquals("Version: 1.0 (1)", settings.findPreference("version").getSummary());

        click(settings.findPreference("settingsNotificationSettingsChange"));
        Intent notificationSettings = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificationSettings.getAction());
        assertEquals(app.getPackageName(), notificationSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // No accessibility service is set as enabled in this test, so switching onApp on shows a
        // dialog.
        change(settings.findPreference("onApp"), true);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // A fake activity is registered for a mailto: SENDTO intent; the entry is decided when the
        // activity is built, hence the new open below.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        assertNotNull(open(new Intent()).findPreference("contact"));
    }

    @Test
    public void widgetConfigurationReturnsOkWithTheId() {
        Activity settings = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The default of 0 makes a missing id extra fail the check, since 7 is expected back.
        assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
}
