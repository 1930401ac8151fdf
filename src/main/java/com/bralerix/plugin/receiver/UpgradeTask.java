package com.bralerix.plugin.receiver;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;

/**
 * Clears Glide's disk cache off the main thread, so that images cached by an older build are
 * loaded again.
 */
public class UpgradeTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    public UpgradeTask(Context context) {
        // The application context is kept, so a running task holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Glide's disk cache may only be cleared off the main thread.
        Glide.get(context).clearDiskCache();
        return null;
    }
}
