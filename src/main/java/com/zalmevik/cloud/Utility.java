/*
 * Collects static helpers used across the app. Logging goes to android.util.Log behind per-level
 * switches, with an optional console echo. Settings persist in one private SharedPreferences file.
 * Share files live in a subfolder of the cache folder, whose contents the delete helpers clear.
 * calculateLength and maxLengthFilter cap typed text by width units instead of characters.
 */
package com.zalmevik.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide helpers: log switches, request and result codes, stored-value encoding, share-temp and
 * cache folders, the download storage setting and text length rules.
 */
public class Utility {

    /** Log switches, one per level; Debug toggles them. c also echoes each logged line to the console. */
    public static boolean v = false;
    public static boolean d = true;
    public static boolean i = true;
    public static boolean w = true;
    public static boolean e = true;
    public static boolean c = false;

    /**
     * Each result code equals its request code, so REGISTER pairs 2 with 2.
     */
    public static final int REQUEST_CODE_LOGIN = 1;
    public static final int REQUEST_CODE_REGISTER = 2;
    public static final int REQUEST_CODE_FIND_PSW = 3;
    public static final int REQUEST_CODE_MODIFY_PSW = 4;
    public static final int RESULT_CODE_REGISTER = 2;
    public static final int RESULT_CODE_FIND_PSW = 3;
    public static final int RESULT_CODE_MODIFY_PSW = 4;

    public static final String LOGIN_RESULT = "login_result";
    public static final String REGISTER_RESULT = "register_result";
    public static final String FIND_PSW_RESULT = "find_psw_result";
    public static final String MODIFY_PSW_RESULT = "modify_psw_result";

    public static final int OP_RESULT_SUCCESS = 0;
    public static final int OP_RESULT_FAIL = 1;

    /** Values of the download_path setting (account_info.xml's entryValues): 0 external, 1 phone storage. */
    public static final int CLOUD_DOWNLOAD_PATH_EXTERNAL_STORAGE = 0;

    /**
     * The private preferences file and the key that hold the download storage choice.
     */
    private static final String SETTINGS = "cloud_settings";
    private static final String KEY_DOWNLOAD_PATH = "download_path";
    private static final String BAIDU_API_KEY = "YOUR_BAIDU_API_KEY";

    /**
     * A process-wide flag that lives only as long as the process; resetLocalVar clears it.
     */
    private static boolean sIsActivityBesideWelcome = false;

    /**
     * Each level reads its own switch on every call, so flipping one takes effect at once; echo
     * adds the console copy.
     */
    public static void v(String tag, String msg) {
        if (v) { Log.v(tag, msg); echo("V", tag, msg); }
    }

    public static void d(String tag, String msg) {
        if (d) { Log.d(tag, msg); echo("D", tag, msg); }
    }

    public static void i(String tag, String msg) {
        if (i) { Log.i(tag, msg); echo("I", tag, msg); }
    }

    public static void w(String tag, String msg) {
        if (w) { Log.w(tag, msg); echo("W", tag, msg); }
    }

    public static void e(String tag, String msg) {
        if (e) { Log.e(tag, msg); echo("E", tag, msg); }
    }

    private static void echo(String level, String tag, String msg) {
        if (c) {
            // Prints LEVEL/tag: msg, as in D/Main: started.
            System.out.println(level + "/" + tag + ": " + msg);
        }
    }

    /**
     * NO_WRAP gives one line with no breaks, so "hi" encodes to "aGk="; null stays null here and
     * in base64Decode.
     */
    public static String base64Encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (IOException ex) {
            return null;
        }
    }

    public static String base64Decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, Base64.NO_WRAP), "UTF-8");
        } catch (IOException | IllegalArgumentException ex) {
            return null;
        }
    }

    public static boolean isTextViewNotEmpty(TextView view) {
        // Whitespace-only text counts as empty.
        return view != null && view.getText() != null
                && view.getText().toString().trim().length() > 0;
    }

    public static String getBaiduApiKey() {
        return BAIDU_API_KEY;
    }

    public static String convertTimeMillisToString(long timeMillis) {
        // A new formatter on each call, using the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returns "0" when Settings has no id, so callers never see null.
        return id == null ? "0" : id;
    }

    public static void setIsActivityBesideWelcome(boolean beside) {
        sIsActivityBesideWelcome = beside;
    }

    public static boolean getIsActivityBesideWelcome() {
        return sIsActivityBesideWelcome;
    }

    /** Resets the process-wide state kept here, as before a new login. */
    public static void resetLocalVar() {
        sIsActivityBesideWelcome = false;
    }

    public static int getCloudDownloadStoragePath(Context context) {
        // Falls back to external storage when nothing was saved.
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getInt(KEY_DOWNLOAD_PATH, CLOUD_DOWNLOAD_PATH_EXTERNAL_STORAGE);
    }

    public static void saveCloudDownloadStoragePath(Context context, int path) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_DOWNLOAD_PATH, path);
        // commit writes synchronously, so a read right after sees the new value.
        editor.commit();
    }

    /** The folder for files made to be shared or uploaded (no trailing "/"); created when missing. */
    public static String getShareTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "share");
        // mkdirs on each call makes the folder again after deleteCache removes it.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String createShareTempFileName() {
        return createShareTempFileNameByExt(".txt");
    }

    public static String createShareTempFileNameByExt(String ext) {
        // The name is "share_", then yyyyMMdd_HHmmss_SSS in the default time zone, then ext, so
        // names made in different milliseconds differ.
        return "share_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ext;
    }

    public static void writeTxtFile(String text, String path) {
        File file = new File(path);
        // Parent folders are made first; a write failure is logged through e and not thrown, so
        // callers are not told.
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            out.write(text);
        } catch (IOException ex) {
            e("Utility", "writeTxtFile " + path + ": " + ex);
        }
    }

    public static void deleteShareCache(Context context) {
        deleteContents(new File(getShareTempDir(context)));
    }

    public static void deleteCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        // listFiles gives null for a missing or unreadable folder, which ends the walk there.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children go first, since delete removes a folder only when it is empty; the
                // folder passed in is only emptied, never removed.
                deleteContents(file);
            }
            file.delete();
        }
    }

    /** Free bytes on the file system that holds path. */
    public static long getAvailableAnySpace(String path) {
        // getUsableSpace counts only bytes this app may write and gives 0 when the path names no
        // file system.
        return new File(path).getUsableSpace();
    }

    /** Length in display units: an ASCII character counts 1, any other character 2. */
    public static long calculateLength(CharSequence text) {
        long length = 0;
        for (int n = 0; text != null && n < text.length(); n++) {
            // "ab中" gives 1 + 1 + 2 = 4, and a null text gives 0.
            length += text.charAt(n) < 0x80 ? 1 : 2;
        }
        return length;
    }

    /** Keeps the text of editText within max units of calculateLength. */
    public static void maxLengthFilter(Context context, EditText editText, final int max) {
        editText.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                // Units left are max minus what dest holds outside the replaced range: with max
                // 10, dest "abcdefgh" and an insert at its end, 10 - 8 + 0 = 2.
                long left = max - calculateLength(dest) + calculateLength(dest.subSequence(dstart, dend));
                int n = start;
                // Takes source characters while they fit: with 2 units left, inserting "中文" keeps
                // "中" and stops at "文".
                for (; n < end; n++) {
                    left -= source.charAt(n) < 0x80 ? 1 : 2;
                    if (left < 0) {
                        break;
                    }
                }
                // null accepts the whole source; otherwise only the prefix that fits is inserted.
                return n == end ? null : source.subSequence(start, n);
            }
        } });
    }

    /** The file name behind a file path, a file:// URI or a content:// URI. */
    public static String getContentFileName(Context context, Uri uri) {
        // For content URIs, DISPLAY_NAME is tried first, then the file name at the end of the DATA
        // column's path.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column >= 0 && cursor.getString(column) != null) {
                        return cursor.getString(column);
                    }
                    column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (column >= 0 && cursor.getString(column) != null) {
                        return new File(cursor.getString(column)).getName();
                    }
                }
            } catch (RuntimeException ex) {
                // A provider error is logged, not thrown, and the name falls back to the URI's
                // last path segment, as it does when neither column has a value.
                w("Utility", "getContentFileName " + uri + ": " + ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return uri.getLastPathSegment();
        }
        return new File(uri.getPath()).getName();
    }
}
