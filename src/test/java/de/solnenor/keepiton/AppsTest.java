/*
 * Checks the per-app keep-on path. A fake launcher activity is registered so that
 * SelectAppsActivity lists it, and the switch on its row writes the package into SettingsStore.
 * CurrentAppAccessibilityService is then fed window-state events directly, and the start and stop
 * queues show when it asks for Screen to start or stop.
 */
package de.solnenor.keepiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListAdapter;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import de.solnenor.keepiton.service.CurrentAppAccessibilityService;
import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.settings.SettingsStore;

/** Per-app keep-on: choosing apps, and the accessibility service acting on their windows. */
public class AppsTest extends AppTest {

    private static final String GAME = "com.example.game";

    /**
     * Builds only a TYPE_WINDOW_STATE_CHANGED event carrying a package name and hands it straight
     * to the service, with no accessibility framework in between.
     */
    private static void window(CurrentAppAccessibilityService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void chosenAppsAreListedAndStored() {
        ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        // Both the activity and a MAIN/LAUNCHER filter are needed, because SelectAppsActivity
        // lists only activities that match a launcher intent; without the filter the game would
        // not appear.
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);

        SelectAppsActivity select = Robolectric.buildActivity(SelectAppsActivity.class).setup().get();
        ListAdapter apps = select.getListAdapter();
        View row = null;
        // Scans every row for the game's package. If the game is not listed, row stays null and
        // findViewById throws.
        for (int i = 0; i < apps.getCount(); i++) {
            if (GAME.equals(((ResolveInfo) apps.getItem(i)).activityInfo.packageName)) row = apps.getView(i, null, select.getListView());
        }
        Switch chosen = row.findViewById(R.id.selected);
        assertFalse(chosen.isChecked());
        // The switch writes at once: a fresh SettingsStore sees each change with no separate save
        // step.
        chosen.setChecked(true);
        assertTrue(new SettingsStore(app).isInAppList(GAME));
        chosen.setChecked(false);
        assertFalse(new SettingsStore(app).isInAppList(GAME));
    }

    @Test
    public void aChosenAppStartsScreenAndAnotherStopsIt() {
        // The game is stored directly and both onApp and onAppClosed are switched on before the
        // service is created.
        new SettingsStore(app).addToAppList(GAME);
        set("onApp", true);
        set("onAppClosed", true);
        CurrentAppAccessibilityService service = Robolectric.buildService(CurrentAppAccessibilityService.class).create().get();

        // A window from an app that was not chosen, arriving before the game, produces no stop
        // request.
        window(service, "com.example.other");
        assertNull(nextStopped());
        window(service, GAME);
        Intent started = nextStarted();
        assertEquals(Screen.class.getName(), target(started));
        assertTrue(started.hasExtra(STARTED));

        running(Screen.class);
        // With Screen reported as running, a system UI window does not stop it, but another app's
        // window does.
        window(service, "com.android.systemui");
        assertNull(nextStopped());
        window(service, "com.example.other");
        assertEquals(Screen.class.getName(), target(nextStopped()));
    }
}
