package common.base.analytics;

import android.content.Context;
import android.util.Log;

import common.extra.event.Event.EventParams;

/**
 * Stand-in for the analytics service: each event is written to logcat under the tag "Analytics"
 * as "event label params" instead of being sent.
 */
public class Analytics {

    public static void init(Context context, String key, String secret) {
    }

    public static void logEvent(Context context, String event, String label, EventParams params) {
        Log.i("Analytics", event + " " + label + (params == null ? "" : " " + params));
    }

    public static void logEvent(Context context, String event, String label) {
        logEvent(context, event, label, null);
    }
}
