package com.bralerix.plugin.manager;

import common.base.util.AppInfo;
import common.base.util.AppInstallUtils;
import settings.data.local.prefs.Prefs;

import android.content.Context;

/**
 * The link between this theme and the keyboard app that shows it.
 */
public class PluginManager {

    private static final PluginManager instance = new PluginManager();

    /**
     * This stays null until init runs, and applyTheme does nothing while it is null.
     */
    private String keyboardPackage;

    public static PluginManager getInstance() {
        return instance;
    }

    public void init() {
        keyboardPackage = AppInfo.getKeyboardPackage(App.getAppContext());
    }

    /**
     * Opens the keyboard app so that it applies this theme, and records that it was opened.
     */
    public void applyTheme(Context context) {
        // The flag is stored only when launchApp reports success, so a missing keyboard leaves it
        // as it was.
        if (keyboardPackage != null && AppInstallUtils.launchApp(context, keyboardPackage)) {
            Prefs.putBoolean(context, "apply_kb", true);
        }
    }
}
