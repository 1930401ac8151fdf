/*
 * Sets up process-wide services when the app process starts, and provides a shared context and one
 * background worker thread. onCreate stores the instance, starts the worker, initializes
 * analytics, cross promotion, the SDK and plugin managers, logs a launch event, registers the two
 * receivers, updates the stored version and then hooks activity lifecycle tracking.
 * runInBackground and getWorkerHandler share one lazily created HandlerThread, so tasks posted
 * through them run one at a time in posting order. The low-memory callbacks pass through to
 * Glide's memory cache.
 */
package com.bralerix.plugin.manager;

import common.base.analytics.Analytics;
import common.base.util.AppInfo;
import common.base.util.Config;
import common.extra.event.Event.EventParams;
import common.extra.ui.helper.ActivityTracker;
import common.sdk.manager.SdkManager;
import settings.data.local.prefs.Prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.thanksgiving.happy.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.bralerix.plugin.receiver.UpgradeTask;
import com.smartcross.app.CrossPromotion;

public class App extends MultiDexApplication {

    /**
     * Set in onCreate; getAppContext returns null before that runs.
     */
    private static App instance;

    /**
     * Created together with workerThread under the class lock in getWorkerHandler; the thread is
     * never quit, so it lives as long as the process.
     */
    private static Handler workerHandler;

    private static HandlerThread workerThread;

    /**
     * 加入工作队列，执行任务
     *
     * @param runnable runnable
     */
    public static void runInBackground(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // Posting to the single worker keeps tasks serialized in order; the raw-thread branch
        // gives no such ordering.
        Handler workerHandler = getWorkerHandler();
        if (workerHandler != null) {
            workerHandler.post(runnable);
        } else {
            new Thread(runnable).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * 获取工作线程
     *
     * @return handler
     */
    public static synchronized Handler getWorkerHandler() {
        // The check and creation run under synchronized, so only one HandlerThread is started even
        // when several threads call this at once.
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            // getLooper blocks until the started thread has prepared its looper, so the handler is
            // bound to a live looper.
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    private void registerLifecycleCallbacks() {
        // Only create and destroy are forwarded to ActivityTracker; the other callbacks do
        // nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTracker.trackCreate(activity);
                ActivityTracker.trackWindow(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.trackDestroy(activity);
            }
        });
    }

    public void reportAppLaunch() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(App.this);

        // The flag defaults to true, so the first start logs app_launch with name and version
        // params; once the background write below lands, later starts log app_start with no
        // params.
        if (preference.getBoolean("app_launch", true)) {
            String pack = AppInfo.getKeyboardPackage(App.this);

            EventParams params = new EventParams();
            params.put("name", getString(R.string.app_name));
            params.put("app_version", "" + AppInfo.getVersionCode(App.this));
            params.put("kbd_version", "" + AppInfo.getKeyboardVersion(App.this, pack));

            Analytics.logEvent(App.this, "app_launch", getPackageName(), params);

            /*
             * 保存首次启动状态
             */
            runInBackground(new Runnable() {

                @Override
                public void run() {
                    SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The flag is cleared on the worker after the event is logged; commit writes
                    // synchronously, which is acceptable because this runs off the main thread.
                    preference.edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            Analytics.logEvent(App.this, "app_start", getPackageName(), null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so getAppContext works for anything the following initializers call.
        instance = this;

        new Config.Builder().setDebug(false);

        // Starts the worker thread early so runInBackground calls, such as the one in
        // reportAppLaunch, post to it.
        getWorkerHandler();

        Analytics.init(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");

        CrossPromotion.init(getApplicationContext());

        SdkManager.getInstance().init(getApplicationContext());

        PluginManager.getInstance().init();

        // Runs after Analytics.init so the launch event goes through an initialized analytics
        // client.
        reportAppLaunch();

        BootReceiver.register(this);

        PackageInstallReceiver.register(this);

        // A missing key reads as 0, so upgrade is true only when no nonzero version is stored,
        // e.g. the first start after install; a stored value such as 11 skips UpgradeTask.
        int lastVersion = Prefs.getInt(this, "last_version", 0);

        boolean upgrade = lastVersion == 0;

        if (upgrade) {
            new UpgradeTask(this).execute();
        }

        // Writes 11 whenever the stored value differs, including right after the 0 case above, so
        // UpgradeTask does not run again while the value stays 11.
        if (11 != lastVersion) {
            Prefs.putInt(this, "last_version", 11);
        }

        registerLifecycleCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's in-memory bitmap cache when the system reports low memory.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Forwards the trim level so Glide trims its caches according to how much memory the
        // system asks for.
        Glide.get(this).trimMemory(level);
    }
}
