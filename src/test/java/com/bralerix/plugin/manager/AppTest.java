/*
 * Exercises app-wide wiring under Robolectric: the application's onCreate on first and repeat
 * launches, the boot and package receivers, PluginManager.applyTheme and App.runInBackground.
 * Analytics output is checked through Fixtures.logged, which reads lines logged under the
 * Analytics tag. The main looper is run by hand wherever broadcasts or posted work must be
 * delivered.
 */
package com.bralerix.plugin.manager;

import static com.bralerix.plugin.Fixtures.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.bralerix.plugin.Fixtures;
import com.bralerix.plugin.receiver.BootReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import settings.data.local.prefs.Prefs;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstLaunchUpgradesOnceAndNextLaunchStarts() throws Exception {
        // The test's own start was a first launch: wait until it is recorded, then start afresh.
        Fixtures.waitFor(() -> !prefs.getBoolean("app_launch", true));
        // commit writes synchronously, unlike apply, so the cleared prefs are in place before
        // onCreate runs again.
        prefs.edit().clear().commit();
        List<Runnable> upgrades = new ArrayList<>();
        // AsyncTask work is queued into this list instead of being run, so upgrades.size() counts
        // the tasks that were started.
        ShadowPausedAsyncTask.overrideExecutor(upgrades::add);

        app.onCreate();
        // A first launch logs app_launch with the name and versions, starts one upgrade task, and
        // stores 11 as last_version.
        assertTrue(logged("app_launch " + app.getPackageName()
                + " {name=Keyboard Theme, app_version=11, kbd_version=0}"));
        assertEquals(1, upgrades.size());
        assertEquals(11, Prefs.getInt(app, "last_version", 0));
        // Waits for app_launch to be stored as false, so that the next onCreate counts as a repeat
        // launch.
        Fixtures.waitFor(() -> !prefs.getBoolean("app_launch", true));

        // Clearing the log leaves only the second launch's events for the checks that follow.
        ShadowLog.clear();
        app.onCreate();
        assertTrue(logged("app_start " + app.getPackageName()));
        // Still one, because a repeat launch starts no further upgrade task.
        assertEquals(1, upgrades.size());
    }

    @Test
    public void bootReceiverIsEnabledAndLogsTheBoot() {
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        // Asserts that the receiver is enabled, then that a boot broadcast is logged with this
        // app's package name.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(boot));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it must run before the log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("boot_completed " + app.getPackageName()));
    }

    @Test
    public void packageInstallReceiverLogsTheAddedPackage() {
        // The data URI package:com.example.added has com.example.added as its scheme-specific
        // part, which becomes the logged label.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("package_added com.example.added"));
    }

    @Test
    public void applyThemeOpensTheKeyboardOnlyWhenThereIsOne() throws Exception {
        // With no keyboard found, nothing starts and apply_kb stays false.
        PluginManager.getInstance().applyTheme(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(Prefs.getBoolean(app, "apply_kb"));

        Fixtures.install("com.example.keyboard");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.keyboard/.Ime");
        // init runs after the keyboard is installed and made the default input method, because
        // applyTheme uses the package that init stored.
        PluginManager.getInstance().init();
        PluginManager.getInstance().applyTheme(app);
        assertEquals("com.example.keyboard",
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(Prefs.getBoolean(app, "apply_kb"));
    }

    @Test
    public void runInBackgroundRunsOnTheWorkerAndDropsNull() throws Exception {
        // A null task is dropped without throwing.
        App.runInBackground(null);
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        App.runInBackground(() -> {
            thread.set(Thread.currentThread().getName());
            done.countDown();
        });
        // The latch lets the test wait up to 5 seconds for the task; a timeout fails the
        // assertion.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The task ran on the thread named Worker, not on the test thread.
        assertEquals("Worker", thread.get());
    }
}
