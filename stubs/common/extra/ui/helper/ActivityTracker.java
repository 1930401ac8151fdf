package common.extra.ui.helper;

import android.app.Activity;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the common library's activity tracker: keeps the live activities and the window
 * of the newest.
 */
public class ActivityTracker {

    private static final List<Activity> activities = new ArrayList<>();

    private static Window window;

    public static void trackCreate(Activity activity) {
        activities.add(activity);
    }

    public static void trackWindow(Activity activity) {
        window = activity.getWindow();
    }

    public static void trackDestroy(Activity activity) {
        activities.remove(activity);
    }
}
