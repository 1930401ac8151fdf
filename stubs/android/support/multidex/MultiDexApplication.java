package android.support.multidex;

import android.app.Application;

/**
 * Stand-in for the support library's MultiDexApplication, which no registry serves: a plain
 * Application, as multidex needs no set-up on current Android.
 */
public class MultiDexApplication extends Application {
}
