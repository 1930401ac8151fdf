package common.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the common library's store helper: opens the store page of a package, with the
 * source and medium as its referrer, or the store's web page when no app takes the store link.
 */
public class ThemeInstaller {

    public static void install(String pkg, Context context, String source, String medium) {
        String query = "details?id=" + pkg + "&referrer="
                + Uri.encode("utm_source=" + source + "&utm_medium=" + medium);
        try {
            open(context, "market://" + query);
        } catch (ActivityNotFoundException e) {
            open(context, "https://play.google.com/store/apps/" + query);
        }
    }

    private static void open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
