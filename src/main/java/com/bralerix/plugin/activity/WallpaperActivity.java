/*
 * Shows one wallpaper screen whose install button decodes the keyboard_background drawable and
 * sets it as the system wallpaper through WallpaperManager. On success it stores apply_wallpaper
 * in Prefs, logs set_wallpaper with the launching intent's source, and finishes. The lifecycle
 * methods only refresh the view's promotion on resume and pause its finger animation.
 */
package com.bralerix.plugin.activity;

import common.base.analytics.Analytics;
import settings.data.local.prefs.Prefs;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ikeyboard.theme.thanksgiving.happy.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.IOException;

/**
 * Shows the theme's wallpaper; its install button sets it as the system wallpaper.
 */
public class WallpaperActivity extends Activity {

    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.wallpaper_install, null);
        setContentView(wallpaperView);
        wallpaperView.setOnInstallListener(v -> {
            try {
                WallpaperManager.getInstance(this).setBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.keyboard_background));
            } catch (IOException e) {
                // On failure the activity stays open, and neither the flag nor the event is
                // recorded.
                return;
            }
            Prefs.putBoolean(this, "apply_wallpaper", true);
            Analytics.logEvent(this, "set_wallpaper", getIntent().getStringExtra("source"));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.updatePromotionVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.pauseFingerAnimation();
    }
}
