/*
 * Pins down three small rules that other code relies on: how SettingsStore turns its string
 * preferences into numbers, how AppUtils picks the app locale from a language code, and how
 * AppUtils decides from the secure settings whether the app's accessibility service is enabled.
 */
package de.solnenor.keepiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;

import app.util.AppUtils;
import de.solnenor.keepiton.settings.SettingsStore;

import java.util.Locale;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTest {

    @Test
    public void storeParsesItsNumbersAndFallsBackToZero() {
        SettingsStore store = new SettingsStore(app);
        // An unset mode reads as 0, the same value as one that does not parse.
        assertEquals(0, store.getMode());
        set("mode", "10");
        set("timeout", "45");
        set("theme", "1");
        assertEquals(10, store.getMode());
        assertEquals(45, store.getTimeout());
        assertEquals(1, store.getTheme());
        set("mode", "abc");
        set("timeout", "");
        set("theme", "dark");
        // A non-number, an empty string and a word all fall back to 0 rather than throwing.
        assertEquals(0, store.getMode());
        assertEquals(0, store.getTimeout());
        assertEquals(0, store.getTheme());
    }

    @Test
    public void appLocaleTakesTwoOrFiveLettersAndElseTheSystemLanguage() {
        // A two-letter code sets both the resources' locale and the JVM's default Locale.
        AppUtils.setAppLocale(app, "de");
        assertEquals("de", app.getResources().getConfiguration().locale.toString());
        assertEquals("de", Locale.getDefault().getLanguage());
        // A five-letter code is split into language and country even when written in lower case:
        // "zh_tw" gives Locale.TRADITIONAL_CHINESE, which is zh_TW.
        AppUtils.setAppLocale(app, "zh_tw");
        assertEquals(Locale.TRADITIONAL_CHINESE, app.getResources().getConfiguration().locale);
        // "default" resolves to whatever getSystemLanguage returns.
        AppUtils.setAppLocale(app, "default");
        assertEquals(AppUtils.getSystemLanguage(), app.getResources().getConfiguration().locale.toString());
    }

    @Test
    public void accessibilityServiceIsFoundInTheEnabledList() {
        String ours = app.getPackageName() + "/" + "de.solnenor.keepiton.service.CurrentAppAccessibilityService";
        // The list is colon-separated and the app's own entry is written in upper case. The match
        // ignores case but still needs ACCESSIBILITY_ENABLED set to 1, so the first check is
        // false.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example/.Other:" + ours.toUpperCase());
        assertFalse(AppUtils.isAccessibilityServiceEnabled(app));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        assertTrue(AppUtils.isAccessibilityServiceEnabled(app));
        // Once only another service is listed, the check is false even with accessibility switched
        // on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example/.Other");
        assertFalse(AppUtils.isAccessibilityServiceEnabled(app));
    }
}
