/*
 * Keeps the application context rather than the context passed in, so an activity passed here is
 * not held after it ends.
 */
package com.zalmevik.cloud.space.local.utils;

import android.content.Context;

/**
 * The gallery's online picture source. The phone has no such service here, so initialize only
 * keeps the application context.
 */
public class PicasaSource {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
