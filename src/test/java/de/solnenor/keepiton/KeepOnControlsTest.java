/*
 * Drives the three keep-on controls that sit outside the app's screens: the ScreenOn home widget,
 * the toggle shortcut made through SettingsActivity and ScreenOnTile. Each action is followed by
 * idle() and then read from the start or stop queue. The state each control displays is checked
 * against the running-service list faked with running().
 */
package de.solnenor.keepiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.service.ScreenOnTile;
import de.solnenor.keepiton.settings.SettingsActivity;
import de.solnenor.keepiton.widget.ScreenOn;

/** The keep-on widget, the toggle shortcut and the quick-settings tile. */
public class KeepOnControlsTest extends AppTest {

    @Test
    public void widgetTapStartsScreenAndItsLedsShowTheState() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(ScreenOn.class, R.layout.widget);
        // Before anything runs, the widget shows its off LED.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.led_off).getVisibility());

        // The click fires the toggle's pending intent; after idling, the resulting start of Screen
        // carries the STARTED extra.
        widgets.getViewFor(id).findViewById(R.id.toggle).performClick();
        idle();
        Intent started = nextStarted();
        assertEquals(Screen.class.getName(), target(started));
        assertTrue(started.hasExtra(STARTED));

        running(Screen.class);
        // The widget is redrawn only when updateAllWidgets is called. With Screen running, led_on
        // then becomes visible and led_off gone.
        ScreenOn.updateAllWidgets(app);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.led_on).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.led_off).getVisibility());
    }

    @Test
    public void shortcutIsMadeAndTogglesKeepOn() {
        // Started with ACTION_CREATE_SHORTCUT, SettingsActivity replies immediately with RESULT_OK
        // and an EXTRA_SHORTCUT_INTENT that opens KeepItOnActivity.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
        Intent reply = shadowOf(settings).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent shortcut = reply.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(KeepItOnActivity.class.getName(), shortcut.getComponent().getClassName());

        // Opening KeepItOnActivity with that intent while nothing is running leads to a start of
        // Screen.
        Robolectric.buildActivity(KeepItOnActivity.class, shortcut).create();
        idle();
        assertEquals(Screen.class.getName(), target(nextStarted()));
    }

    @Test
    public void tileShowsAndTogglesKeepOn() {
        running(Screen.class);
        ServiceController<ScreenOnTile> tile = Robolectric.buildService(ScreenOnTile.class).create();
        // onStartListening is called by hand because no quick-settings panel exists in the test;
        // the tile state it sets follows the faked running list.
        tile.get().onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.get().getQsTile().getState());

        // With Screen running, a tap leads to a stop request rather than a start.
        tile.get().onClick();
        idle();
        assertEquals(Screen.class.getName(), target(nextStopped()));

        // running() with no classes empties the list, so the next refresh makes the tile inactive.
        running();
        tile.get().onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.get().getQsTile().getState());
    }
}
