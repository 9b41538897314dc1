/*
 * Reads the default display's metrics through the window service and keeps their density scale.
 * initialize must run before sPixelDensity is read.
 */
package com.zalmevik.cloud.space.local.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen facts the gallery sizes its images by, read once when the application starts.
 */
public class CloudGalleryUtils {
    /**
     * -1 means initialize has not run yet.
     */
    private static float sPixelDensity = -1f;

    public static void initialize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        sPixelDensity = metrics.density;
    }
}
