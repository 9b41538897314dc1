/*
 * Restores call-log rows into the system call log from a file of VCALL blocks like the ones the
 * backup reader writes. recoverToDB reads the file line by line: a BEGIN marker starts a new
 * ContentValues, labelled lines fill it through contentValuesUpdate, and an END marker inserts it.
 * checkItem sets the shared isSkip flag so that blocks whose date is already in the log are
 * skipped. Inserts stop once the room left under a fixed 500-row limit is used up.
 */
package com.zalmevik.cloud.backup.callhistory;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;

import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.backup.RecoverOperateActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WriteToCallhistoryDB {
    private static final String TAG = "WriteToCallhistoryDB";

    ContentResolver contentResolver;
    /**
     * Room left under the limit, which is 500 minus the rows already in the log; it can be zero or
     * negative, and then the first END marker stops the restore.
     */
    private int freeSpace;
    private boolean isSkip;
    /**
     * Counts inserted rows; it starts at 0 when the object is built and is never reset, so it
     * spans every recoverToDB call on one object.
     */
    private int mCounter = 0;

    public WriteToCallhistoryDB(ContentResolver cr) {
        contentResolver = cr;
    }

    public int recoverToDB(String fileName, Handler handler) {
        freeSpace = getCallLogLimit();
        Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
             freeSpace -= cursor.getCount();
             cursor.close();
        }
        Log.d(TAG, "freeSpace "+freeSpace);
        Uri uri;
        Pattern p = Pattern.compile("(BEGIN:VCALL)|(END:VCALL)");

        File backupedFile = new File(fileName);
        BufferedReader in;
        isSkip = false;
        int length = CallhistoryBackUpUtils.columnsString.length;
        if (!testSubtype()) {
            Log.d(TAG, "no subtype column");
            // Only the first length labels are matched, so without subtype support SUBTYPE: lines
            // are ignored.
            length = length - 1;
        }
        ContentValues values = null;
        try {
            String line;
            in = new BufferedReader(new FileReader(backupedFile));
            while ((line = in.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    // A marker found anywhere in the line replaces the line with just the marker
                    // text.
                    line = m.group();
                    if (line.startsWith("BEGIN:VCALL")) {
                        values = new ContentValues();
                        Utility.i(TAG, "BEGIN:VCALL");
                        continue;
                    }

                    if (line.startsWith("END:VCALL")) {
                        // Checked before inserting, so once the room is used up no further block
                        // is added and EVENT_CALLHIS_NO_SPACE is sent.
                        if (mCounter >= freeSpace) {
                            // For example, with 480 rows already present freeSpace is 20; the 21st
                            // END marker finds mCounter at 20, sends this message and leaves the
                            // read loop.
                            handler.sendMessage(handler.obtainMessage(RecoverOperateActivity.EVENT_CALLHIS_NO_SPACE));
                            break;
                        }
                        if (!isSkip) {
                            uri = contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
                            Utility.i(TAG, "END:VCALL " + uri);
                            mCounter++;
                        }
                        // Cleared at each END, so a skipped block never affects the next one.
                        isSkip = false;
                        values = null;
                        continue;
                    }
                }
                // Lines such as VERSION:1.0 or blank lines match no label and change nothing.
                if (!isSkip) {
                    contentValuesUpdate(line, values, length);
                }
            }

            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mCounter;
    }

    private int getCallLogLimit() {
        return 500;
    }

    /**
     * Uses the device's multi-SIM flag as the test for the subtype column. It first calls
     * isMultiSimEnabled by reflection without an instance; on any exception it calls it on the
     * object from getDefault, and if both attempts fail it returns false.
     */
    private boolean testSubtype() {
        boolean isMultiSim = false;
        try {
            Class<?> c = Class.forName("android.telephony.TelephonyManager");
            Method m = c.getMethod("isMultiSimEnabled");
            isMultiSim = (Boolean) m.invoke(c);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            // fall back to calling it on the default TelephonyManager instance
            try {
                Class<?> c = Class.forName("android.telephony.TelephonyManager");
                Method m = c.getMethod("isMultiSimEnabled");
                Method hideGetDefault = c.getMethod("getDefault");
                isMultiSim = (Boolean) m.invoke(hideGetDefault.invoke(c));
            }catch (Exception e1){
                e1.printStackTrace();
            }

        }
        return isMultiSim;
    }

    private void contentValuesUpdate(String line, ContentValues values, int length) {
        for (int i = 0; i < length; i++) {
            // The first label the line starts with wins; its value is the text after the label,
            // stored under the column at the same index, so DURATION:35 puts "35" under
            // Calls.DURATION.
            if (line.startsWith(CallhistoryBackUpUtils.columnsString[i])) {
                if (CallhistoryBackUpUtils.columnsString[i].equals("DATE:"))
                    checkItem(line);
                String val = line.substring(CallhistoryBackUpUtils.columnsString[i].length());
                Utility.d(TAG, "name: " + CallhistoryBackUpUtils.columns[i] + " val: " + val);
                values.put(CallhistoryBackUpUtils.columns[i], val);
                break;
            }
        }
    }

    private void checkItem(String line) {
        // 5 is the length of "DATE:", so the rest is the stored date value, which is matched
        // exactly against existing rows.
        String date = line.substring(5);
        String[] whereArgs = {
                date
        };
        Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, "date=?", whereArgs,
                null);
        if (cursor != null) {
            try {
                if (!cursor.moveToFirst()) {
                    return;
                }
                Utility.d(TAG, "skip this entry, date is: " + date);
                // Any existing row with the same date skips the whole block: later lines are not
                // parsed, the END marker inserts nothing, and values put before the DATE: line are
                // dropped along with it.
                isSkip = true;
            } finally {
                cursor.close();
            }
        }
    }
}
