/*
 * Owns the task table and a process-wide handle to it. getInstance creates the one instance
 * lazily, and destroy drains the queued writes, closes the database and clears the instance. Reads
 * and inserts run on the caller's thread under a lock on the instance, while updates and deletes
 * run on the base class's executors.
 */
package com.baidu.pcs.file;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The database of the transfer tasks: one row a task, kept across runs of the app.
 */
public class BaiduPCSTaskDBHandler extends BaiduPCSAbstractDBHandler {

    /**
     * Column names shared through static imports by the reader and writer classes; renaming one
     * changes the table that onCreate builds.
     */
    static final String TABLE = "tasks";
    static final String ID = "_id";
    static final String ACCOUNT = "account";
    static final String TYPE = "type";
    static final String LOCAL_PATH = "local_path";
    static final String REMOTE_PATH = "remote_path";
    static final String SIZE = "size";
    static final String OFFSET = "offset";
    static final String STATE = "state";
    static final String EXTRA_INFO = "extra_info";

    private static final String DB_NAME = "pcs_tasks.db";
    private static final int DB_VERSION = 1;

    private static BaiduPCSTaskDBHandler sInstance = null;

    private BaiduPCSTaskDBHandler(Context context) {
        super(context, DB_NAME, DB_VERSION);
        mDatabaseHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps SQLite from reusing an id after a delete, so an id stays
                // unique to one task.
                db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + ACCOUNT
                        + " TEXT, " + TYPE + " INTEGER, " + LOCAL_PATH + " TEXT, " + REMOTE_PATH + " TEXT, " + SIZE
                        + " INTEGER, " + OFFSET + " INTEGER, " + STATE + " INTEGER, " + EXTRA_INFO + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Static synchronized locks the class, the same lock destroy holds while clearing sInstance,
     * so once that step is done getInstance builds a fresh instance.
     */
    public static synchronized BaiduPCSTaskDBHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BaiduPCSTaskDBHandler(context);
        }
        return sInstance;
    }

    /**
     * Waits for the writes already queued, then closes the database; the next getInstance opens
     * it again, so a reload reads every write.
     */
    public void destroy() throws IOException {
        // Cleared first, so callers during the shutdown below get a new instance instead of the
        // one being closed.
        synchronized (BaiduPCSTaskDBHandler.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        ((ExecutorService) mQueryExecutor).shutdown();
        // The casts need the base class's executors to be ExecutorService instances.
        ExecutorService writes = (ExecutorService) mExecutor;
        writes.shutdown();
        try {
            // Waits at most 10 seconds; an interrupt throws before close, leaving the database
            // open.
            writes.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("waiting for the task writes");
        }
        close();
        mDatabaseHelper.close();
    }
}
