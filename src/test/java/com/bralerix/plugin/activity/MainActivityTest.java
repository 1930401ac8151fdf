/*
 * Drives MainActivity under Robolectric for both config types and checks which preview it shows,
 * where the finger points as steps get done, what the store row and wallpaper button start, and
 * that the background is a blurred copy of the screenshot. Prefs flags and installed packages are
 * changed between lifecycle steps, and controller.pause().resume() makes the screen read them
 * again. The config type lives in SdkManager's shared instance, so each test's change is reset
 * afterwards.
 */
package com.bralerix.plugin.activity;

import static com.bralerix.plugin.Fixtures.LAUNCHER;
import static com.bralerix.plugin.Fixtures.WALLPAPERS;
import static com.bralerix.plugin.Fixtures.fingerBelow;
import static com.bralerix.plugin.Fixtures.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ikeyboard.theme.thanksgiving.happy.R;
import com.bralerix.plugin.Fixtures;
import com.bralerix.plugin.manager.PluginManager;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import common.sdk.manager.SdkManager;
import settings.data.local.prefs.Prefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Without this reset, a type of 1 set by one test would carry into the next, because
     * getInstance hands back shared state.
     */
    @After
    public void resetConfigType() {
        SdkManager.getInstance().getConfig(app).setType(0);
    }

    private ActivityController<MainActivity> start(String source) {
        // setup() runs create, start, resume and the visible step, so the returned activity is
        // already resumed and laid out.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("source", source)).setup();
    }

    private static View content(MainActivity activity) {
        // The first child of android.R.id.content is the view that was passed to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void themePreviewAppliesTheThemeThenOpensTheWallpaper() throws Exception {
        // The package gets a launcher activity and becomes the default input method before init
        // runs, because applyTheme only launches the package that init stored.
        Fixtures.install("com.example.keyboard");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.example.keyboard/.Ime");
        PluginManager.getInstance().init();
        ActivityController<MainActivity> controller = start("push");
        MainActivity activity = controller.get();
        assertTrue(content(activity) instanceof PreviewThemeView);
        // With no step done, the finger sits below ic_icon; after the keyboard is launched,
        // apply_kb is set and the next resume moves the finger below install_container.
        assertEquals("ic_icon", fingerBelow(activity));

        activity.findViewById(R.id.install).performClick();
        assertEquals("com.example.keyboard",
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Pausing and resuming makes the view read the apply_kb flag that applyTheme has just
        // stored.
        controller.pause().resume();
        assertEquals("install_container", fingerBelow(activity));

        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        Intent wallpaper = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
        // The source extra given to MainActivity is forwarded to WallpaperActivity.
        assertEquals("push", wallpaper.getStringExtra("source"));
    }

    @Test
    public void installPreviewKeepsTheFingerOnInstall() {
        // The type is set before start, because MainActivity reads it only in onCreate.
        SdkManager.getInstance().getConfig(app).setType(1);
        Prefs.putBoolean(app, "apply_kb", true);
        MainActivity activity = start("push").get();
        // Runs pending main-thread work before the positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(activity) instanceof PreviewInstallView);
        View install = activity.findViewById(R.id.install);
        // The finger's top edge is the install view's vertical centre; for example, an install
        // view at top 1000 and height 150 puts the finger at 1000 + 75 = 1075.
        assertEquals(install.getTop() + install.getHeight() / 2, activity.findViewById(R.id.finger).getTop());
    }

    @Test
    public void fingerMovesToEachUnfinishedStep() throws Exception {
        Prefs.putBoolean(app, "apply_kb", true);
        // With the keyboard step done, a start from splash still puts the finger below ic_icon.
        assertEquals("ic_icon", fingerBelow(start("splash").get()));

        ActivityController<MainActivity> controller = start("push");
        // The flag is set after start, so only the resume that follows treats the wallpaper step
        // as done and moves the finger below tvStep3.
        Prefs.putBoolean(app, "apply_wallpaper", true);
        controller.pause().resume();
        assertEquals("tvStep3", fingerBelow(controller.get()));

        Fixtures.install(WALLPAPERS);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the wallpaper app is installed, the finger goes below wallpaperPromotionLayout,
        // with its top at the middle of launcherLayout.
        assertEquals("wallpaperPromotionLayout", fingerBelow(controller.get()));
        View launcher = controller.get().findViewById(R.id.launcherLayout);
        assertEquals(launcher.getTop() + launcher.getHeight() / 2,
                controller.get().findViewById(R.id.finger).getTop());

        Fixtures.install(LAUNCHER);
        controller.pause().resume();
        assertEquals("ic_icon", fingerBelow(controller.get()));
        // With both promoted apps installed, the finger returns to ic_icon and apply_wallpaper
        // reads false again.
        assertFalse(Prefs.getBoolean(app, "apply_wallpaper"));
    }

    @Test
    public void rowOpensTheStoreUntilTheAppIsInstalledThenLaunchesIt() throws Exception {
        ActivityController<MainActivity> controller = start("push");
        View row = controller.get().findViewById(R.id.wallpaperPromotionLayout);
        row.performClick();
        // The store link holds the package id and a URL-encoded referrer, which decodes to
        // utm_source=emojitheme&utm_medium=wallpaper_button.
        assertEquals("market://details?id=" + WALLPAPERS
                        + "&referrer=utm_source%3Demojitheme%26utm_medium%3Dwallpaper_button",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(logged("wallpaper_button install_click"));

        Fixtures.install(WALLPAPERS);
        controller.pause().resume();
        // The same row view is reused across pause and resume; once the app is installed, its ad
        // tag is hidden and a click launches the app instead of opening the store.
        assertEquals(View.GONE, controller.get().findViewById(R.id.wallpaperPromotionAdTagTV).getVisibility());
        row.performClick();
        assertEquals(WALLPAPERS, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(logged("wallpaper_button start_click"));
    }

    @Test
    public void setWallpaperOpensNothingWhileTheScreenIsHidden() {
        MainActivity activity = start("push").get();
        // With the content view INVISIBLE, the click is still logged, but no activity is started.
        content(activity).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        assertTrue(logged("set_wallpaper_button set_click"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fingerKeepsTappingAfterTheScreenIsDetachedAndReattached() {
        // Each pass sets the type before start, then runs two seconds of queued main-thread work;
        // the test passes if nothing throws for either screen.
        for (int type = 0; type <= 1; type++) {
            SdkManager.getInstance().getConfig(app).setType(type);
            ActivityController<MainActivity> controller = start("push");
            Fixtures.reattach(controller.get());
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    @Test
    public void backgroundIsABlurredCopyOfTheScreenshot() throws Exception {
        MainActivity activity = start("push").get();
        ImageView screenshot = activity.findViewById(R.id.keyboard_screenshot);
        ImageView background = activity.findViewById(R.id.iv_bg_blur);
        // The blurred copy is set after work done off the main thread, so the test waits up to 5
        // seconds for it.
        Fixtures.waitFor(() -> background.getDrawable() != null);
        Bitmap shot = ((BitmapDrawable) screenshot.getDrawable()).getBitmap();
        Bitmap blurred = ((BitmapDrawable) background.getDrawable()).getBitmap();

        // Flat areas stay as they are; the first row of the dark block mixes with the rows above.
        int x = shot.getWidth() / 2;
        int y = 0;
        // Walks down the middle column to the first row whose colour differs from row 0; getPixel
        // throws, ending the test with an error, if no such row exists.
        while (shot.getPixel(x, y) == shot.getPixel(x, 0)) {
            y++;
        }
        assertEquals(shot.getPixel(x, 0), blurred.getPixel(x, 0));
        // The blurred pixel at that row differs both from the screenshot there and from the row
        // above, so it is a mix of rows rather than a copy or a one-row shift.
        assertNotEquals(shot.getPixel(x, y), blurred.getPixel(x, y));
        assertNotEquals(shot.getPixel(x, y - 1), blurred.getPixel(x, y));
    }
}
