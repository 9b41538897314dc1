/*
 * Every operation that names a column the table lacks adds it as a text column and retries, so
 * reads and writes on any column name succeed, unlike the real providers, which reject columns
 * they do not define.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's other apps' data (MediaStore, SMS, contacts, call log, calendar,
 * browser bookmarks), which Robolectric does not provide: the plainest SQLite-backed provider.
 * Each URI path, without a trailing row id, is one table; a column comes into being when a row,
 * a projection or a selection first names it, and holds text, so that selection arguments match
 * numbers as in the real providers' typed columns. The tables that a real provider derives from
 * others (contacts and raw contact entities from the contacts data rows) are read-only views.
 */
public class PhoneDataProvider extends ContentProvider {

    public static final String[] AUTHORITIES = { "media", "sms", "mms-sms", "com.android.contacts",
            "call_log", "com.android.calendar", "browser" };

    private static final Pattern NO_COLUMN = Pattern.compile("no such column: ([\\w.]+)");

    /** Derived table, then what it shows: a contact for each raw contact with data rows. */
    private static final String[][] VIEWS = {
            { "com_android_contacts_contacts", "SELECT DISTINCT raw_contact_id AS _id FROM com_android_contacts_data" },
            { "com_android_contacts_raw_contact_entities",
                    "SELECT *, raw_contact_id AS contact_id FROM com_android_contacts_data" },
    };

    private SQLiteDatabase db;

    /** Registers a provider for each authority above. */
    public static void register() {
        for (String authority : AUTHORITIES) {
            Robolectric.setupContentProvider(PhoneDataProvider.class, authority);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri) {
        List<String> parts = new ArrayList<>();
        parts.add(uri.getAuthority());
        for (String segment : uri.getPathSegments()) {
            if (!TextUtils.isDigitsOnly(segment)) {
                parts.add(segment);
            }
        }
        String table = TextUtils.join("_", parts).replaceAll("\\W", "_");
        for (String[] view : VIEWS) {
            if (view[0].equals(table)) {
                db.execSQL("CREATE TABLE IF NOT EXISTS com_android_contacts_data"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id TEXT)");
                return "(" + view[1] + ")";
            }
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return table;
    }

    private static String rowSelection(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !TextUtils.isDigitsOnly(last)) {
            return selection;
        }
        String byId = "_id=" + last;
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private void addColumn(String table, String column) {
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " TEXT");
    }

    /** Adds the column an operation missed and tells whether to try again. */
    private boolean addMissing(String table, SQLiteException ex) {
        Matcher m = NO_COLUMN.matcher(String.valueOf(ex.getMessage()));
        if (!m.find()) {
            throw ex;
        }
        String column = m.group(1);
        addColumn(table, column.substring(column.lastIndexOf('.') + 1));
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        while (true) {
            try {
                Cursor cursor = db.query(table, projection, rowSelection(uri, selection),
                        selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            } catch (SQLiteException ex) {
                addMissing(table, ex);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = values == null ? new ContentValues() : values;
        while (true) {
            try {
                long id = db.insertOrThrow(table, "_id", row);
                getContext().getContentResolver().notifyChange(uri, null);
                return ContentUris.withAppendedId(uri, id);
            } catch (SQLiteException ex) {
                if (!String.valueOf(ex.getMessage()).contains("has no column named")) {
                    throw ex;
                }
                addColumn(table, ex.getMessage().replaceAll("(?s).*has no column named (\\w+).*", "$1"));
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        while (true) {
            try {
                return db.update(table, values, rowSelection(uri, selection), selectionArgs);
            } catch (SQLiteException ex) {
                if (String.valueOf(ex.getMessage()).contains("has no column named")) {
                    addColumn(table, ex.getMessage().replaceAll("(?s).*has no column named (\\w+).*", "$1"));
                } else {
                    addMissing(table, ex);
                }
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        while (true) {
            try {
                int count = db.delete(table, rowSelection(uri, selection), selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            } catch (SQLiteException ex) {
                addMissing(table, ex);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the real contacts, SMS and media providers return a MIME type
        // for the URIs they serve.
        return null;
    }
}
