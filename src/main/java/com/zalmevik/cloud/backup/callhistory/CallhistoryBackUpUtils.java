package com.zalmevik.cloud.backup.callhistory;

import android.provider.CallLog.Calls;

public class CallhistoryBackUpUtils {
    public static String[] columnsWithoutSubtype = new String[]{Calls.TYPE, Calls.DATE,
            Calls.CACHED_NAME, Calls.NUMBER, Calls.DURATION};
    public static String[] columns = new String[]{Calls.TYPE, Calls.DATE,
            Calls.CACHED_NAME, Calls.NUMBER, Calls.DURATION, "subtype"};
   
    /**
     * Labels pair by index with columns; the last one, SUBTYPE:, belongs to the extra "subtype"
     * column that columnsWithoutSubtype does not have.
     */
    public static String []columnsString =
             new String[]{"TYPE:", "DATE:", "NAME:", "NUMBER:", "DURATION:", "SUBTYPE:"};

}
