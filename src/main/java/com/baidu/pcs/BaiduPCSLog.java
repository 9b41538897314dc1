/*
 * Wraps android.util.Log behind one switch that every method checks on each call, so toggling it
 * affects the very next log line.
 */
package com.baidu.pcs;

import android.util.Log;

/**
 * The SDK's log, silent until setOpenLog(true).
 */
public class BaiduPCSLog {

    /**
     * volatile, so a setOpenLog call on one thread is seen by the next log call on any other
     * thread.
     */
    private static volatile boolean sOpenLog = false;

    public static void setOpenLog(boolean open) {
        sOpenLog = open;
    }

    public static void e(String tag, String msg) {
        // String.valueOf logs a null msg as the text "null".
        if (sOpenLog) Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (sOpenLog) Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (sOpenLog) Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (sOpenLog) Log.v(tag, String.valueOf(msg));
    }
}
