/*
 * Builds one of two preview screens in onCreate, chosen by the SDK config type, and then drives
 * only that screen through resume and pause. Type 1 inflates a PreviewInstallView and any other
 * type a PreviewThemeView, so exactly one of the two fields is set. Both buttons of either screen
 * share one listener that passes this activity to PluginManager.applyTheme.
 */
package com.bralerix.plugin.activity;

import common.sdk.manager.SdkManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.thanksgiving.happy.R;
import com.bralerix.plugin.manager.PluginManager;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * The launcher: shows the install preview for config type 1, else the theme preview.
 */
public class MainActivity extends Activity {

    private PreviewThemeView themeView;
    private PreviewInstallView installView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the launching intent has no "source" extra; it is handed on unchanged to
        // whichever view is built.
        String source = getIntent().getStringExtra("source");
        View.OnClickListener applyTheme = v -> PluginManager.getInstance().applyTheme(this);
        // The type is read only here, so a later change does not swap screens; onResume and
        // onPause go by which field onCreate set.
        if (SdkManager.getInstance().getConfig(this).getType() == 1) {
            installView = (PreviewInstallView) getLayoutInflater().inflate(R.layout.preview_install, null);
            setContentView(installView);
            installView.setSource(source);
            installView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            installView.inflateThemeView();
            installView.setOnInstallListener(applyTheme);
            installView.setOnPreviewInstallListener(applyTheme);
        } else {
            themeView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.preview_theme, null);
            setContentView(themeView);
            themeView.setSource(source);
            themeView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
            themeView.inflateKeyboardPreview();
            themeView.setOnInstallListener(applyTheme);
            themeView.setOnPreviewInstallListener(applyTheme);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Non-null only after the type-1 branch of onCreate; otherwise themeView is the one that
        // was set.
        if (installView != null) {
            installView.updatePromotionVisibility();
            installView.restartFinger();
        } else {
            themeView.updateButtonVisibility();
            themeView.restartAnimation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (installView != null) {
            installView.pauseThemePreview();
            installView.stopAnimations();
        } else {
            themeView.pausePreview();
            themeView.stopAnimations();
        }
    }
}
