package com.bralerix.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ikeyboard.theme.thanksgiving.happy.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/**
 * What the tests share: installed apps, the analytics log, the finger's anchor, reattaching a
 * screen and waiting for work done off the main thread.
 */
public final class Fixtures {

    /**
     * This is the package the wallpaper promotion row points at. Installing it switches the row
     * from the store to a launch.
     */
    public static final String WALLPAPERS = "com.anime.girly.pink.cute.kawaii.wallpapers.backgrounds.uhd4k";

    public static final String LAUNCHER =
            "com.call.flash.theme.emoji.wallpaper.lock.screen.security.smooth.efficiency.color.phone.launcher";

    /**
     * Installs the package with a launcher activity, so that it can be launched.
     */
    public static void install(String pkg) throws Exception {
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity name is arbitrary. Only the MAIN/LAUNCHER filter below makes the package
        // launchable.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    public static boolean logged(String message) {
        // The whole message must match, written as "event label params" with the params left out
        // when null.
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(item -> item.msg.equals(message));
    }

    /**
     * The id name of the view that the finger sits below.
     */
    public static String fingerBelow(Activity activity) {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) activity.findViewById(R.id.finger).getLayoutParams();
        // The BELOW rule holds the anchor's view id. With no such rule it is 0, and the name
        // lookup throws.
        return activity.getResources().getResourceEntryName(params.getRules()[RelativeLayout.BELOW]);
    }

    /**
     * Takes the screen's view out of the window and puts it back.
     */
    public static void reattach(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View view = content.getChildAt(0);
        // Removing and re-adding the view fires the detach and attach callbacks of the whole tree.
        content.removeView(view);
        content.addView(view);
    }

    /**
     * Runs what the main looper is handed until done, for 5 seconds at most.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms gives 5 s. The sleep lets other threads run, and idle runs what they
        // posted to the main looper.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after 5 s fails the test here.
        assertTrue(done.getAsBoolean());
    }
}
