/*
 * Formats a duration in seconds with a resource format string, and a byte count with a size unit.
 * makeTimeString reuses one static builder, formatter and argument array on every call.
 */
package com.zalmevik.cloud.space.local;

import android.content.Context;
import android.net.Uri;

import com.zalmevik.cloud.R;

import java.util.Formatter;
import java.util.Locale;

public class VideoUtils {

    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object[] sTimeArgs = new Object[5];

    public static String makeTimeString(Context context, long secs) {
        // The short format is used below 3600 seconds and the long one from an hour up.
        String durationformat = context.getString(secs < 3600 ?
                R.string.durationformatshort : R.string.durationformatlong);

        /* Provide multiple arguments so the format can be changed easily
         * by modifying the xml.
         */
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        // Fills hours, total minutes, minutes within the hour, total seconds and seconds within
        // the minute. For 3725: 1, 62, 2, 3725, 5.
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationformat, timeArgs).toString();
    }
    
    public static boolean isValidStreamUrl(Uri uri)
    {
        return false;
    }
    
    public static String formatFileSizeString(int size) {
        // The comparisons are strict: exactly 1048576 gives "1024.00 KB" and exactly 1024 gives
        // "1024 Byte". The decimals follow the default locale.
        if (size > 1048576) {
            return String.format("%.2f MB", (float) (size / 1048576.0f));
        } else if (size > 1024) {
            return String.format("%.2f KB", (float) (size / 1024.0f));

        } else {
            return String.valueOf(size) + " Byte";
        }
    }

}
