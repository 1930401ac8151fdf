/*
 * Reads the default input method's package and installed packages' versionCode, giving null or 0
 * when a value is absent.
 */
package common.base.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Stand-in for the common library's app info helper: reads the default input method and the
 * versionCode of installed packages.
 */
public class AppInfo {

    public static String getKeyboardPackage(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName component = id == null ? null : ComponentName.unflattenFromString(id);
        return component == null ? null : component.getPackageName();
    }

    public static int getVersionCode(Context context) {
        return getKeyboardVersion(context, context.getPackageName());
    }

    public static int getKeyboardVersion(Context context, String pkg) {
        if (pkg == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
