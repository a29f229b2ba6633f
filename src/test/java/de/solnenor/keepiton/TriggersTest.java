/*
 * Covers what starts and stops Screen from outside the app: ReceiverService's registered triggers,
 * the boot receiver and the receivers declared in the manifest. Each broadcast goes through
 * send(), which idles the main looper so the receivers run before the start and stop queues are
 * popped. Preferences are written with set() before the broadcast they must affect, and Screen
 * itself is built only where its wake locks are checked.
 */
package de.solnenor.keepiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import de.solnenor.keepiton.service.ReceiverService;
import de.solnenor.keepiton.service.Screen;

/** ReceiverService's triggers, the boot receiver and the manifest receivers. */
public class TriggersTest extends AppTest {

    /**
     * Both steps are needed: sendBroadcast only posts the delivery, and idle runs it.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void receiverServiceWaitsForItsTriggersAndStartsAndStopsScreen() {
        set("headset", true);
        set("usbCharging", true);
        // With headset and usbCharging set, the waiting notification lists those two triggers as
        // "headset, charging".
        ServiceController<ReceiverService> service = Robolectric.buildService(ReceiverService.class).create().startCommand(0, 1);
        Notification waiting = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Waiting for ...", waiting.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("headset, charging", waiting.extras.getString(Notification.EXTRA_TEXT));

        // In ACTION_HEADSET_PLUG the extra "state" is 1 for plugged in and 0 for unplugged.
        send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(nextStarted().hasExtra(STARTED));
        send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(Screen.class.getName(), target(nextStopped()));

        // The manifest's UsbChargingReceiver answers too: two starts of one Screen, one stop each.
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent first = nextStarted();
        assertEquals(Screen.class.getName(), target(first));
        // Screen is built from the first start intent and the wake lock it creates is kept aside,
        // so that after the second start command both this lock and the latest one can be checked.
        ServiceController<Screen> screen = Robolectric.buildService(Screen.class, first).create().startCommand(0, 1);
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        Intent second = nextStarted();
        assertEquals(Screen.class.getName(), target(second));
        screen.withIntent(second).startCommand(0, 2);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(Screen.class.getName(), target(nextStopped()));
        // The disconnect likewise gives two stop requests, so both are popped.
        assertEquals(Screen.class.getName(), target(nextStopped()));
        screen.destroy();
        // After destroy, neither the first lock nor the latest one is held.
        assertFalse(firstLock.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A Bluetooth trigger turned off while the service runs starts nothing.
        set("bluetooth", true);
        // A second start command is delivered after bluetooth is switched on and before any ACL
        // event.
        service.startCommand(0, 2);
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertTrue(nextStarted().hasExtra(STARTED));
        set("bluetooth", false);
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertNull(nextStarted());
    }

    @Test
    public void bootStartsWhatIsSet() {
        // With nothing set, boot starts nothing.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStarted());

        set("bluetooth", true);
        set("autostart", true);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The order is fixed: the start of ReceiverService is queued first, then that of Screen
        // with STARTED.
        assertEquals(ReceiverService.class.getName(), target(nextStarted()));
        Intent screen = nextStarted();
        assertEquals(Screen.class.getName(), target(screen));
        assertTrue(screen.hasExtra(STARTED));
    }

    @Test
    public void manifestReceiversStartAndStopScreenWhenSet() {
        // The manifest receivers do nothing until their preferences are set.
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(nextStarted());

        set("usbCharging", true);
        set("usbData", true);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        Robolectric.buildService(Screen.class, nextStarted()).create().startCommand(0, 1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // WakeLock has no getter for its flags, so mFlags is read by reflection. The lock must
        // include ACQUIRE_CAUSES_WAKEUP, which turns the screen on when the lock is acquired.
        assertTrue(((int) ReflectionHelpers.getField(lock, "mFlags") & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0);

        // The mass-storage actions are named by string. Connecting starts Screen and disconnecting
        // stops it.
        send(new Intent("android.intent.action.UMS_CONNECTED"));
        assertTrue(nextStarted().hasExtra(STARTED));
        send(new Intent("android.intent.action.UMS_DISCONNECTED"));
        assertEquals(Screen.class.getName(), target(nextStopped()));
        // A low battery stops Screen as well.
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        assertEquals(Screen.class.getName(), target(nextStopped()));
    }
}
