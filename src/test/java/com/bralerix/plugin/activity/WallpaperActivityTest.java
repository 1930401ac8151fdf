/*
 * Checks WallpaperActivity under Robolectric. The install button must set the system wallpaper,
 * store apply_wallpaper, log the event with its source and finish. The finger must survive a
 * detach and reattach, and its anchor must follow the config type and which promoted apps are
 * installed. Every start passes source push, and the shared config type is reset to 0 after each
 * test.
 */
package com.bralerix.plugin.activity;

import static com.bralerix.plugin.Fixtures.LAUNCHER;
import static com.bralerix.plugin.Fixtures.WALLPAPERS;
import static com.bralerix.plugin.Fixtures.fingerBelow;
import static com.bralerix.plugin.Fixtures.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.ikeyboard.theme.thanksgiving.happy.R;
import com.bralerix.plugin.Fixtures;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import common.sdk.manager.SdkManager;
import settings.data.local.prefs.Prefs;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    @After
    public void resetConfigType() {
        SdkManager.getInstance().getConfig(RuntimeEnvironment.getApplication()).setType(0);
    }

    private static ActivityController<WallpaperActivity> start() {
        return Robolectric.buildActivity(WallpaperActivity.class, new Intent().putExtra("source", "push")).setup();
    }

    @Test
    public void installSetsTheWallpaperAndReturns() throws Exception {
        WallpaperActivity activity = start().get();
        // Starting the screen has already written a non-empty wallpaper.jpg to the app's external
        // files directory.
        assertTrue(new File(activity.getExternalFilesDir(null), "wallpaper.jpg").length() > 0);
        ImageView background = activity.findViewById(R.id.iv_bg_blur);
        Fixtures.waitFor(() -> background.getDrawable() != null);

        activity.findViewById(R.id.install).performClick();
        // The shadow keeps the bitmap last set for the system wallpaper, so a non-null value shows
        // that the click reached WallpaperManager.
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(Prefs.getBoolean(activity, "apply_wallpaper"));
        // logged matches the whole line, the event then the source, as logEvent writes it when
        // there are no params.
        assertTrue(logged("set_wallpaper push"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fingerKeepsTappingAfterTheScreenIsDetachedAndReattached() {
        ActivityController<WallpaperActivity> controller = start();
        Fixtures.reattach(controller.get());
        controller.pause().resume();
        // Passes if two seconds of main-thread work, animation frames included, run without an
        // exception.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void fingerPointsAtInstallForTypeOneElseAtTheNextApp() throws Exception {
        SdkManager.getInstance().getConfig(RuntimeEnvironment.getApplication()).setType(1);
        // For type 1, a fresh start puts the finger below description.
        assertEquals("description", fingerBelow(start().get()));

        SdkManager.getInstance().getConfig(RuntimeEnvironment.getApplication()).setType(0);
        ActivityController<WallpaperActivity> controller = start();
        // For type 0 with nothing installed, the finger goes below tvStep3. Installing the
        // wallpaper app moves it below wallpaperPromotionLayout, and installing the launcher as
        // well sends it back to tvStep3.
        assertEquals("tvStep3", fingerBelow(controller.get()));
        Fixtures.install(WALLPAPERS);
        controller.pause().resume();
        assertEquals("wallpaperPromotionLayout", fingerBelow(controller.get()));
        Fixtures.install(LAUNCHER);
        controller.pause().resume();
        assertEquals("tvStep3", fingerBelow(controller.get()));
    }
}
