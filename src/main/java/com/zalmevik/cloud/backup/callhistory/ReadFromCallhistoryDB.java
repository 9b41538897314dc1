/*
 * Reads every call-log row through a ContentResolver and writes it to a text file as VCALL blocks,
 * reporting progress to a Handler along the way. writeItemToFile drives the work: it calls
 * getCallhistoryItem, which queries the log, builds the whole text and sets the count field, then
 * it writes that text out and returns the count. The Handler gets one init message with the row
 * total, then one progress message per row.
 */
package com.zalmevik.cloud.backup.callhistory;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;

import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.backup.BackupFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReadFromCallhistoryDB {
    private static final String TAG = "ReadFromCallhistoryDB";
    ContentResolver contentResolver;
    /**
     * Set by getCallhistoryItem to the row count, or to -1 when the query has no rows;
     * writeItemToFile returns it, so it only has a meaning after that call.
     */
    private int count;
    private Handler mHandler;

    public ReadFromCallhistoryDB(ContentResolver cr, Handler mainHandler) {
        contentResolver = cr;
        mHandler = mainHandler;
    }

    private String getCallhistoryItem() {
        StringBuffer result = new StringBuffer();

        // Asks for the six columns including subtype first; a null cursor makes the code retry
        // with the five standard columns, and an empty string is returned only if that query is
        // null too.
        Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
                CallhistoryBackUpUtils.columns, null, null, null);
        if (null == cursor) {
            Log.d(TAG,"select columns1 return null" );
            cursor = contentResolver.query(CallLog.Calls.CONTENT_URI,
                    CallhistoryBackUpUtils.columnsWithoutSubtype, null, null, null);
            if (null == cursor) {
                Log.d(TAG,"select columns return null" );
                return "";
            }
        }

        try {
            // An empty log is the only case that returns null, and writeItemToFile turns that into
            // a return of 0 without creating a file.
            if (!cursor.moveToFirst()) {
                Utility.e(TAG, "getCallhistoryItem fail");
                count = -1;
                return null;
            }
            count = cursor.getCount();
            // Sent once, before any row is read, with the total row count.
            mHandler.sendMessage(mHandler.obtainMessage(BackupFragment.EVENT_INIT_PROGRESS_TITLE,
                    BackupFragment.BACKUP_TYPE_CALLHIS, count));
            int current = 0;
            while (!cursor.isAfterLast()) {
                result.append("BEGIN:VCALL\n");
                result.append("VERSION:1.0\n");
                // columns, columnsWithoutSubtype and columnsString share indexes, so each label always goes
                // with its own value.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    Log.i(TAG,CallhistoryBackUpUtils.columnsString[i] + " " + cursor.getString(i));
                    // Null columns are left out, so a row with no cached name has no NAME: line; a
                    // row of type 2 and duration 35 gives the lines TYPE:2 and DURATION:35.
                    if (cursor.getString(i) == null) {
                        continue;
                    } else {

                        result.append(CallhistoryBackUpUtils.columnsString[i] +
                                cursor.getString(i) + "\n");
                    }

                }
                result.append("END:VCALL\n");

                result.append('\n');

                cursor.moveToNext();
                // The progress is the zero-based index of the row just written, so the first
                // row reports 0.
                mHandler.sendMessage(mHandler.obtainMessage(BackupFragment.EVENT_SET_PROGRESS_VALUE,
                        current++, 0));
            }

        } catch (Exception e) {
            // Any exception mid-scan ends the loop; the text built so far is still returned, and
            // the finally block closes the cursor.
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return result.toString();

    }

    /**
     * Returns the row count, 0 when the log is empty, or -1 when the file cannot be written.
     */
    public int writeItemToFile(String fileName) {
        try {
            String text = getCallhistoryItem();
            if (text == null) {
                return 0;
            }
            File backupedFile = new File(fileName);
            // Opened without append, so an existing file is replaced; getBytes uses the platform
            // default charset.
            FileOutputStream writer = new FileOutputStream(backupedFile);
            writer.write(text.getBytes());
            writer.close();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return count;
    }
}
