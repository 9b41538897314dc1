/*
 * Stores cloud download, upload and operation records in three SQLite tables of cloud.db and
 * exposes them through a ContentProvider. Each table has its own UriMatcher under one shared
 * authority, with the table path coded TABLES and a numeric row path coded TABLES_ID. Because the
 * codes are shared, each method consults the three matchers one after another to learn which table
 * a URI names. query, insert, delete and update all get the database from DatabaseHelper, and each
 * notifies the content resolver so that observers of the URI learn of the change. insert fills
 * missing text columns with empty strings and returns the new row's URI, while delete and update
 * act only on whole-table URIs.
 */
package com.zalmevik.cloud;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class CloudProvider extends ContentProvider {
    private static final String TAG = "CloudProvider";

    private static final String DOWNLOAD_TABLE_NAME = "cloud_downloads";
    private static final String UPLOAD_TABLE_NAME = "cloud_uploads";
    private static final String OPERATION_TABLE_NAME = "cloud_operations";
    
    private static final String DATABASE_NAME = "cloud.db";
    /**
     * Changing this number makes DatabaseHelper.onUpgrade run on existing installs, which drops
     * every table. It has to rise whenever the schema in onCreate changes, or existing databases
     * keep their old columns.
     */
    private static final int DATABASE_VERSION = 5;

    private static final UriMatcher sUriMatcherDownloadInfo;
    private static HashMap<String, String> sDownloadInfoProjectionMap;
    /**
     * Match codes reused by all three matchers: TABLES for the bare table path, TABLES_ID for a
     * path ending in a numeric id.
     */
    private static final int TABLES = 1;
    private static final int TABLES_ID = 2;
    
    private static final UriMatcher sUriMatcherUploadInfo;
    private static HashMap<String, String> sUploadInfoProjectionMap;

    private static final UriMatcher sUriMatcherOperationInfo;
    private static HashMap<String, String> sOperationInfoProjectionMap;

    /**
     * Created in onCreate; the database file itself is opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Each of the three switches below sets the builder's table only when its matcher
        // recognizes the URI; since the paths differ, at most one of them does.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Counts upload and operation matches, so the download switch's default throws only when
        // no matcher recognized the URI.
        int matchCount = 0;

        switch (sUriMatcherUploadInfo.match(uri)) {
            case TABLES:
                qb.setTables(UPLOAD_TABLE_NAME);
                // With a projection map set, the builder rejects any requested column that is
                // missing from the map with IllegalArgumentException, and a null projection
                // selects every mapped column.
                qb.setProjectionMap(sUploadInfoProjectionMap);
                matchCount++;
                break;

            case TABLES_ID:
                qb.setTables(UPLOAD_TABLE_NAME);
                qb.setProjectionMap(sUploadInfoProjectionMap);
                // operation_id is a TEXT column, so the appended digits are compared with it as
                // text; for example, .../cloud_uploads/7 selects the rows whose operation_id is
                // "7".
                qb.appendWhere("operation_id=" + uri.getPathSegments().get(1));
                matchCount++;
                break;

            default:
                break;
        }

        switch (sUriMatcherOperationInfo.match(uri)) {
            case TABLES:
                qb.setTables(OPERATION_TABLE_NAME);
                qb.setProjectionMap(sOperationInfoProjectionMap);
                matchCount++;
                break;

            case TABLES_ID:
                qb.setTables(OPERATION_TABLE_NAME);
                qb.setProjectionMap(sOperationInfoProjectionMap);
                qb.appendWhere("operation_id=" + uri.getPathSegments().get(1));
                matchCount++;
                break;

            default:
                break;
        }

        switch (sUriMatcherDownloadInfo.match(uri)) {
            case TABLES:
                qb.setTables(DOWNLOAD_TABLE_NAME);
                qb.setProjectionMap(sDownloadInfoProjectionMap);
                break;

            case TABLES_ID:
                qb.setTables(DOWNLOAD_TABLE_NAME);
                qb.setProjectionMap(sDownloadInfoProjectionMap);
                // Download rows by id are filtered on _id, the id insert appends, while upload and
                // operation ids filter on operation_id. The "/#" pattern matches only digits, so
                // the appended segment is always numeric.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            default:
                if (matchCount == 0) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // Any where clause added by appendWhere is ANDed with the caller's selection. The cursor
        // is then registered on the URI together with its descendants, so the row URIs that insert
        // notifies also reach a cursor opened on a table URI.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // All tables share one MIME subtype: table URIs give the dir type and numeric row URIs
        // give the item type, and a URI unknown to all three matchers throws.
        switch (sUriMatcherUploadInfo.match(uri)) {
            case TABLES:
                return "vnd.android.cursor.dir/vnd.google.cloud";

            case TABLES_ID:
                return "vnd.android.cursor.item/vnd.google.cloud";
        }

        switch (sUriMatcherOperationInfo.match(uri)) {
            case TABLES:
                return "vnd.android.cursor.dir/vnd.google.cloud";

            case TABLES_ID:
                return "vnd.android.cursor.item/vnd.google.cloud";
        }

        switch (sUriMatcherDownloadInfo.match(uri)) {
            case TABLES:
                return "vnd.android.cursor.dir/vnd.google.cloud";

            case TABLES_ID:
                return "vnd.android.cursor.item/vnd.google.cloud";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        long rowId;

        // Only whole-table URIs accept inserts. A row URI matches TABLES_ID in its matcher, fails
        // all three checks and reaches the else branch, which throws IllegalArgumentException.
        if (sUriMatcherDownloadInfo.match(uri) == TABLES) {
            // The caller's values are copied so the defaults added below do not change the
            // caller's object; null initialValues become an empty set.
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            // Columns the caller left out are stored as empty strings rather than NULL. Columns
            // not listed here, such as operation_id, description, user_id and the progress values,
            // stay NULL.
            if (values.containsKey("file_name") == false) {
                values.put("file_name", "");
            }

            if (values.containsKey("server_path") == false) {
                values.put("server_path", "");
            }

            if (values.containsKey("target_path") == false) {
                values.put("target_path", "");
            }

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // SQLiteDatabase.insert returns -1 on failure, so only a non-negative row id builds
            // the result; otherwise control falls through to the SQLException at the end.
            rowId = db.insert(DOWNLOAD_TABLE_NAME, "file_name", values);
            if (rowId >= 0) {
                // The returned URI appends the new row id to the downloads content URI; for
                // example, row 12 yields that URI followed by /12, which query's download id
                // branch resolves by _id.
                Uri tasksUri = ContentUris.withAppendedId(ConstCloudDB.Downloads.CONTENT_URI,
                        rowId);
                getContext().getContentResolver().notifyChange(tasksUri, null);
                return tasksUri;
            }
        } else if (sUriMatcherUploadInfo.match(uri) == TABLES) {
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            if (values.containsKey("file_name") == false) {
                values.put("file_name", "");
            }

            if (values.containsKey("operation_id") == false) {
                values.put("operation_id", "");
            }

            if (values.containsKey("description") == false) {
                values.put("description", "");
            }

            if (values.containsKey("local_path") == false) {
                values.put("local_path", "");
            }

            if (values.containsKey("target_path") == false) {
                values.put("target_path", "");
            }

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // Same defaults-then-insert pattern as the downloads branch, using the upload table's
            // text columns.
            rowId = db.insert(UPLOAD_TABLE_NAME, "file_name", values);
            if (rowId >= 0) {
                Uri tasksUri = ContentUris.withAppendedId(ConstCloudDB.Uploads.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(tasksUri, null);
                return tasksUri;
            }
        } else if (sUriMatcherOperationInfo.match(uri) == TABLES) {
            if (initialValues != null) {
                values = new ContentValues(initialValues);
            } else {
                values = new ContentValues();
            }

            if (values.containsKey("operation_id") == false) {
                values.put("operation_id", "");
            }

            if (values.containsKey("description") == false) {
                values.put("description", "");
            }

            if (values.containsKey("operation_name") == false) {
                values.put("operation_name", "");
            }

            if (values.containsKey("token_content") == false) {
                values.put("token_content", "");
            }

            if (values.containsKey("token_username") == false) {
                values.put("token_username", "");
            }

            if (values.containsKey("token_expirestime") == false) {
                values.put("token_expirestime", "");
            }

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // operation_id serves as the null-column hack here because the operations table has no
            // file_name column.
            rowId = db.insert(OPERATION_TABLE_NAME, "operation_id", values);
            if (rowId >= 0) {
                Uri tasksUri = ContentUris.withAppendedId(ConstCloudDB.Operations.CONTENT_URI,
                        rowId);
                getContext().getContentResolver().notifyChange(tasksUri, null);
                return tasksUri;
            }
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached only when the matched branch's insert returned -1.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Only whole-table URIs delete anything, and the caller's where and whereArgs are passed
        // straight through, so a null where deletes every row. Row URIs and unknown URIs match
        // none of the outer checks, so count stays 0 and no exception is thrown.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        if (sUriMatcherDownloadInfo.match(uri) == TABLES) {
            switch (sUriMatcherDownloadInfo.match(uri)) {
                case TABLES:
                    count = db.delete(DOWNLOAD_TABLE_NAME, where, whereArgs);
                    break;

                case TABLES_ID:
                    count = 0;
                    break;

                default:
                    break;
            }
        } else if (sUriMatcherOperationInfo.match(uri) == TABLES) {
            switch (sUriMatcherOperationInfo.match(uri)) {
                case TABLES:
                    count = db.delete(OPERATION_TABLE_NAME, where, whereArgs);
                    break;

                case TABLES_ID:
                    count = 0;
                    break;

                default:
                    break;
            }
        } else if (sUriMatcherUploadInfo.match(uri) == TABLES) {
            switch (sUriMatcherUploadInfo.match(uri)) {
                case TABLES:
                    count = db.delete(UPLOAD_TABLE_NAME, where, whereArgs);
                    break;

                case TABLES_ID:
                    count = 0;

                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Observers of the given URI are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Same routing as delete: only whole-table URIs are updated, with the caller's values and
        // where clause, and a null where updates every row. Any other URI returns 0 without
        // throwing.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        if (sUriMatcherDownloadInfo.match(uri) == TABLES) {
            switch (sUriMatcherDownloadInfo.match(uri)) {
                case TABLES:
                    count = db.update(DOWNLOAD_TABLE_NAME, values, where, whereArgs);
                    break;

                default:
                    break;
            }
        } else if (sUriMatcherOperationInfo.match(uri) == TABLES) {
            switch (sUriMatcherOperationInfo.match(uri)) {
                case TABLES:
                    count = db.update(OPERATION_TABLE_NAME, values, where, whereArgs);
                    break;

                default:
                    break;
            }
        } else if (sUriMatcherUploadInfo.match(uri) == TABLES) {
            switch (sUriMatcherUploadInfo.match(uri)) {
                case TABLES:
                    count = db.update(UPLOAD_TABLE_NAME, values, where, whereArgs);
                    break;

                case TABLES_ID:
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Notification happens whatever the count, including 0 for a URI no branch handled.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Opens cloud.db at DATABASE_VERSION; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every column except _id is TEXT, so ids, user ids and progress values are stored as
            // strings. _id is INTEGER PRIMARY KEY and so equals the rowid that insert returns.
            db.execSQL("CREATE TABLE " + DOWNLOAD_TABLE_NAME + "(" + "_id"
                    + " INTEGER PRIMARY KEY," + "operation_id" + " TEXT,"
                    + "file_name" + " TEXT," + "description" + " TEXT,"
                    + "server_path" + " TEXT," + "target_path" + " TEXT,"
                    + "download_progress_cur" + " TEXT,"
                    + "download_progress_sum" + " TEXT,"
                    + "user_id" + " TEXT" + ");");

            db.execSQL("CREATE TABLE " + UPLOAD_TABLE_NAME + "(" + "_id"
                    + " INTEGER PRIMARY KEY," + "operation_id" + " TEXT,"
                    + "file_name" + " TEXT,"
                    + "description" + " TEXT," + "local_path" + " TEXT,"
                    + "target_path" + " TEXT," + "upload_progress_cur" + " TEXT,"
                    + "upload_progress_sum" + " TEXT," + "user_id" + " TEXT" + ");");

            db.execSQL("CREATE TABLE " + OPERATION_TABLE_NAME + "(" + "_id"
                    + " INTEGER PRIMARY KEY," + "operation_name" + " TEXT,"
                    + "description" + " TEXT," + "operation_id" + " TEXT,"
                    + "token_content" + " TEXT," + "token_username" + " TEXT,"
                    + "token_expirestime" + " TEXT" + ");");

            // init a record
            ContentValues rec = new ContentValues();
            // Each new database starts with one operations row whose operation_id is "0". Its
            // other columns stay NULL because this insert bypasses the provider's empty-string
            // defaults.
            rec.put("operation_id", "0");
            db.insert(OPERATION_TABLE_NAME, null, rec);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version increase discards all download, upload and operation rows; onCreate then
            // rebuilds the schema and the seed row.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

            db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + OPERATION_TABLE_NAME);
            onCreate(db);
        }

    }

    static {

        // All three matchers use the same authority and differ only by path. "#" matches one
        // numeric segment, so .../cloud_downloads/5 gives TABLES_ID and .../cloud_downloads/abc
        // matches nothing.
        sUriMatcherDownloadInfo = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcherDownloadInfo.addURI(
                "com.zalmevik.cloud.controller.provider.ConstCloudDB", "cloud_downloads",
                TABLES);
        sUriMatcherDownloadInfo.addURI(
                "com.zalmevik.cloud.controller.provider.ConstCloudDB", "cloud_downloads" + "/#",
                TABLES_ID);
        // Identity maps: a column must be listed here to be requested through query, so a new
        // column needs an entry here as well as in the schema in DatabaseHelper.onCreate.
        sDownloadInfoProjectionMap = new HashMap<String, String>();
        sDownloadInfoProjectionMap.put("_id", "_id");
        sDownloadInfoProjectionMap.put("file_name", "file_name");
        sDownloadInfoProjectionMap.put("operation_id", "operation_id");
        sDownloadInfoProjectionMap.put("description", "description");
        sDownloadInfoProjectionMap.put("server_path", "server_path");
        sDownloadInfoProjectionMap.put("target_path", "target_path");
        sDownloadInfoProjectionMap.put("download_progress_cur", "download_progress_cur");
        sDownloadInfoProjectionMap.put("download_progress_sum", "download_progress_sum");
        sDownloadInfoProjectionMap.put("user_id", "user_id");

        sUriMatcherUploadInfo = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcherUploadInfo.addURI(
                "com.zalmevik.cloud.controller.provider.ConstCloudDB", "cloud_uploads", TABLES);
        sUriMatcherUploadInfo.addURI(
                "com.zalmevik.cloud.controller.provider.ConstCloudDB", "cloud_uploads"
                        + "/#", TABLES_ID);
        // Upload columns, matching the cloud_uploads schema including local_path and the upload
        // progress pair.
        sUploadInfoProjectionMap = new HashMap<String, String>();
        sUploadInfoProjectionMap.put("_id", "_id");
        sUploadInfoProjectionMap.put("file_name", "file_name");
        sUploadInfoProjectionMap.put("operation_id", "operation_id");
        sUploadInfoProjectionMap.put("description", "description");
        sUploadInfoProjectionMap.put("local_path", "local_path");
        sUploadInfoProjectionMap.put("target_path", "target_path");
        sUploadInfoProjectionMap.put("upload_progress_cur", "upload_progress_cur");
        sUploadInfoProjectionMap.put("upload_progress_sum", "upload_progress_sum");
        sUploadInfoProjectionMap.put("user_id", "user_id");

        sUriMatcherOperationInfo = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcherOperationInfo.addURI(
                "com.zalmevik.cloud.controller.provider.ConstCloudDB", "cloud_operations", TABLES);

        sUriMatcherOperationInfo
                .addURI(
                        "com.zalmevik.cloud.controller.provider.ConstCloudDB", "cloud_operations"
                                + "/#", TABLES_ID);
        // Operation columns, matching the cloud_operations schema including the three token
        // columns.
        sOperationInfoProjectionMap = new HashMap<String, String>();
        sOperationInfoProjectionMap.put("_id", "_id");
        sOperationInfoProjectionMap.put("operation_name", "operation_name");
        sOperationInfoProjectionMap.put("description", "description");
        sOperationInfoProjectionMap.put("operation_id", "operation_id");
        sOperationInfoProjectionMap.put("token_content", "token_content");
        sOperationInfoProjectionMap.put("token_username", "token_username");
        sOperationInfoProjectionMap.put("token_expirestime", "token_expirestime");

    }

}
