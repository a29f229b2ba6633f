/*
 * Base class for the Robolectric tests: each subclass gets the running Application and helpers
 * that write its "stfu" preferences, fake the running-service list, drain the main looper and pop
 * the queues of service start and stop requests. Tests that send broadcasts or pending intents
 * call idle() before reading those queues, because delivery waits on the main looper.
 */
package de.solnenor.keepiton;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the tests share: the app, its "stfu" settings, running services and the service log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Extra that start intents for Screen and Torch carry; the tests check only that it is
     * present.
     */
    public static final String STARTED = "com.example.keepiton.SERVICE_STARTED";

    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * Booleans are stored as booleans and any other value is cast to String, so numbers such as
     * mode or timeout must be passed as text like "10". commit writes synchronously, so a
     * SettingsStore made right afterwards sees the value.
     */
    protected void set(String key, Object value) {
        SharedPreferences.Editor editor = app.getSharedPreferences("stfu", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** What ActivityManager.getRunningServices reports from now on. */
    protected void running(Class<?>... services) {
        // Replaces the whole list on each call, so running() with no classes reports that nothing
        // is running.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call pops the oldest start request and returns null once the queue is empty, which
     * tests use to show that nothing started.
     */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    protected Intent nextStopped() {
        return shadowOf(app).getNextStoppedService();
    }

    /**
     * Returns null for a null intent, so comparing it with a class name fails the assertion
     * instead of throwing.
     */
    protected static String target(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
