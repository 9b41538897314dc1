/*
 * Passes the context straight to Utility.getDeviceId and returns its answer unchanged, with no
 * checks or caching of its own.
 */
package com.zalmevik.hitv.hicloud.util;

import android.content.Context;

import com.zalmevik.cloud.Utility;

/**
 * The terminal's identity as the SDK sends it.
 */
public class DeviceConfig {

    /** The same device id the app sends elsewhere (Utility.getDeviceId). */
    public static String getDeviceId(Context context) {
        return Utility.getDeviceId(context);
    }
}
