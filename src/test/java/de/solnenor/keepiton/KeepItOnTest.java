/*
 * Exercises KeepItOn's static helpers against Robolectric's fakes: the pending intents it builds,
 * the switches for its manifest receivers, its checks for running services, the app language and
 * the widget refresh. Each check reads an effect that can be observed from outside (a service
 * start, a self-stop, a component's enabled state, the resource locale or the last broadcast)
 * rather than the helper's internals.
 */
package de.solnenor.keepiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.service.Torch;
import de.solnenor.keepiton.widget.ScreenOn;

import java.util.List;

/** KeepItOn's public helpers. */
public class KeepItOnTest extends AppTest {

    @Test
    public void pendingIntentsReachScreenAndTheWidgets() throws Exception {
        ServiceController<Screen> screen = Robolectric.buildService(Screen.class,
                new Intent(app, Screen.class).putExtra(STARTED, true)).create().startCommand(0, 1);
        // The saved intent of getPendingIntent is delivered as a second start command to a Screen
        // that was already started with STARTED, and Screen then stops itself.
        screen.withIntent(shadowOf(KeepItOn.getPendingIntent(app)).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(screen.get()).isStoppedBySelf());

        KeepItOn.getTogglePendingIntent(app).send();
        // Sending the pending intent only queues its delivery; idle runs it before the start queue
        // is read.
        idle();
        assertEquals(Screen.class.getName(), target(nextStarted()));
        KeepItOn.getTorchPendingIntent(app).send();
        idle();
        assertEquals(Torch.class.getName(), target(nextStarted()));
    }

    @Test
    public void receiversSwitchAndServicesAreSeenRunning() {
        // The USB data receiver starts out disabled. Each enable or disable call changes only its
        // own receiver, as the charging one shows below.
        assertFalse(KeepItOn.isUsbDataReceiverEnabled(app));
        KeepItOn.enableUsbDataReceiver(app);
        KeepItOn.enableUsbChargingReceiver(app);
        KeepItOn.enableLowBatteryReceiver(app);
        assertTrue(KeepItOn.isUsbDataReceiverEnabled(app) && KeepItOn.isUsbChargingReceiverEnabled(app)
                && KeepItOn.isLowBatteryReceiverEnabled(app));
        KeepItOn.disableUsbChargingReceiver(app);
        assertFalse(KeepItOn.isUsbChargingReceiverEnabled(app));

        assertFalse(KeepItOn.isServiceRunning(app));
        running(Torch.class);
        // isServiceRunning stays false while only Torch runs, whereas isTorchServiceRunning
        // becomes true.
        assertFalse(KeepItOn.isServiceRunning(app));
        assertTrue(KeepItOn.isTorchServiceRunning(app));
    }

    @Test
    public void languageAndWidgetRefresh() {
        KeepItOn.updateLanguage(app, "pt_BR");
        assertEquals("pt_BR", app.getResources().getConfiguration().locale.toString());
        RuntimeEnvironment.setQualifiers("fr");
        // With "default" the locale follows the device qualifiers, here set to "fr", instead of
        // keeping the earlier pt_BR.
        KeepItOn.updateLanguage(app, "default");
        assertEquals("fr", app.getResources().getConfiguration().locale.toString());

        KeepItOn.updateWidget(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the one updateWidget sent. It is addressed explicitly to the
        // ScreenOn provider.
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(ScreenOn.class.getName(), target(update));
    }
}
