/*
 * Logs a package_added event naming the package of each install broadcast it receives, once
 * register has added it at runtime for ACTION_PACKAGE_ADDED.
 */
package com.bralerix.plugin.receiver;

import common.base.analytics.Analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // These broadcasts carry a package: URI as data, which a filter without this scheme does
        // not match.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Analytics.logEvent(context, "package_added", intent.getData().getSchemeSpecificPart());
    }
}
