/*
 * Renders MainActivity at a 360 by 640 dp xxhdpi screen for a person to inspect, and asserts
 * nothing. It waits for the blurred background first, so that the printout and the image show the
 * finished screen rather than one still loading.
 */
package com.bralerix.plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikeyboard.theme.thanksgiving.happy.R;
import com.bralerix.plugin.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and shows its main screen: prints the texts on it and the
 * view that the finger sits below, and writes target/screen.png. Run with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView blur = activity.findViewById(R.id.iv_bg_blur);
        // Polls up to 100 times at 50 ms, about 5 seconds, running the main looper each time;
        // unlike Fixtures.waitFor, it goes on without failing if the blur never arrives.
        for (int i = 0; i < 100 && blur.getDrawable() == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        System.out.println("finger below: " + Fixtures.fingerBelow(activity));
        // At xxhdpi one dp is three pixels, so the display is 1080 by 1920 pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    private static void print(View view) {
        // A hidden or gone view skips its whole subtree; Button extends TextView, so button labels
        // are printed too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
