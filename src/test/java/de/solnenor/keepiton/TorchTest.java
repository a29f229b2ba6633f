/*
 * Tests the back and front flashlights through Robolectric's camera manager, which @Before fills
 * with cameras "0" and "1"; the back torch lights the first and the front torch the second. The
 * services are run directly to check the torch mode and the notification. Widgets and shortcut
 * activities are checked only for the start or stop request they lead to, and each tap or launch
 * is followed by idle() before the queues are read.
 */
package de.solnenor.keepiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import de.solnenor.keepiton.service.Torch;
import de.solnenor.keepiton.service.TorchFront;

/** The back and front flashlights: services, widgets and shortcut activities. */
public class TorchTest extends AppTest {

    private ShadowCameraManager cameras;

    @Before
    public void cameras() {
        cameras = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /**
     * Creates a fresh widget of the given provider with the torch layout, clicks its toggle and
     * idles. The back and front providers are both given that layout here.
     */
    private void tap(Class<? extends android.appwidget.AppWidgetProvider> provider) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.getViewFor(widgets.createWidget(provider, R.layout.torch)).findViewById(R.id.toggle).performClick();
        idle();
    }

    @Test
    public void backTorchLightsWithNotificationAndItsStopActionStopsIt() {
        ServiceController<Torch> torch = Robolectric.buildService(Torch.class).create().startCommand(0, 1);
        assertTrue(cameras.getTorchMode("0"));
        // The second action of the foreground notification is Settings; the first is the stop
        // action used below.
        Notification notification = shadowOf(torch.get()).getLastForegroundNotification();
        assertEquals("Flashlight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Settings", notification.actions[1].title.toString());

        // Torch is reported as running before its stop action's intent is broadcast and the stop
        // queue is read.
        running(Torch.class);
        app.sendBroadcast(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        idle();
        assertEquals(Torch.class.getName(), target(nextStopped()));

        // The stop request only enters the queue; destroying the service is what turns camera "0"
        // off.
        torch.destroy();
        assertFalse(cameras.getTorchMode("0"));
    }

    @Test
    public void torchWidgetAndShortcutStartTheBackTorch() {
        tap(de.solnenor.keepiton.widget.Torch.class);
        Intent started = nextStarted();
        assertEquals(Torch.class.getName(), target(started));
        assertTrue(started.hasExtra(STARTED));

        Robolectric.buildActivity(FlashlightActivity.class).create();
        idle();
        assertEquals(Torch.class.getName(), target(nextStarted()));
    }

    @Test
    public void frontTorchLightsTheSecondCameraFromItsWidget() {
        tap(de.solnenor.keepiton.widget.TorchFront.class);
        Intent started = nextStarted();
        assertEquals(TorchFront.class.getName(), target(started));

        // The service is built from the widget's own intent, so the front torch is checked with
        // exactly what the widget sends.
        ServiceController<TorchFront> front = Robolectric.buildService(TorchFront.class, started).create().startCommand(0, 1);
        assertTrue(cameras.getTorchMode("1"));
        front.destroy();
        assertFalse(cameras.getTorchMode("1"));
    }

    @Test
    public void frontShortcutRepliesWithoutLightingAndOtherwiseToggles() {
        Activity shortcut = Robolectric.buildActivity(FlashlightFrontActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
        Intent reply = shadowOf(shortcut).getResultIntent();
        Intent launch = reply.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(FlashlightFrontActivity.class.getName(), launch.getComponent().getClassName());
        // idle runs anything that was posted, so an empty start queue and no broadcasts show that
        // the shortcut request did nothing besides reply.
        idle();
        assertNull(nextStarted());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        Robolectric.buildActivity(FlashlightFrontActivity.class, launch).create();
        idle();
        assertEquals(TorchFront.class.getName(), target(nextStarted()));
    }

    @Test
    public void deletingAFrontWidgetStopsTheFrontTorch() {
        // onDeleted is called directly on a new provider with a single made-up id, and it asks
        // TorchFront to stop even though no widget exists.
        new de.solnenor.keepiton.widget.TorchFront().onDeleted(app, new int[]{1});
        assertEquals(TorchFront.class.getName(), target(nextStopped()));
    }
}
