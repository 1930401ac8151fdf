package com.smartcross.app;

import android.content.Context;

/**
 * Stand-in for the cross-promotion ad SDK: init does nothing and makes no network call.
 */
public class CrossPromotion {

    public static void init(Context context) {
    }
}
