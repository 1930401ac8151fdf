package com.bralerix.plugin.receiver;

import common.base.analytics.Analytics;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Disabled in the manifest until the app has run once, so that only then a reboot starts it.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * This turns on the receiver that the manifest ships disabled. DONT_KILL_APP keeps the running
     * process alive through the change.
     */
    public static void register(Context context) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The label is this app's own package name.
        Analytics.logEvent(context, "boot_completed", context.getPackageName());
    }
}
