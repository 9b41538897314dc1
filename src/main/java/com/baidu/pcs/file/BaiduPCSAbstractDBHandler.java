/*
 * Wraps an Android SQLiteDatabase for subclasses. Each synchronous method runs only when mDB is
 * non-null and open: a null mDB is logged and answered with a default (0, -1 or null), while a
 * non-null but closed mDB gets the same default with no log. open() lazily gets a writable
 * database from mDatabaseHelper, which these constructors never set, so a subclass must assign it
 * first. Async transactions run one at a time on a single-thread executor; async queries run on a
 * cached pool and may overlap.
 */
package com.baidu.pcs.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.baidu.pcs.BaiduPCSLog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * SQLite Support class
 * 
 */
public abstract class BaiduPCSAbstractDBHandler {
    
    private final static String TAG = "SQLiteDBHandler";
    /**
     * Null until open() succeeds, and reset to null by close() only when the database was open.
     */
    protected SQLiteDatabase mDB = null;
    protected SQLiteOpenHelper mDatabaseHelper = null;
    /**
     * Single-threaded, so transactions submitted through runTransactionAsync run one after another
     * in submission order.
     */
    protected Executor mExecutor = null;
    protected Executor mQueryExecutor = null;

    /**
     * Both constructors build the same two executors from the default thread factory; neither
     * opens the database nor sets mDatabaseHelper.
     */
    BaiduPCSAbstractDBHandler(Context context) {
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        mExecutor = Executors.newSingleThreadExecutor(threadFactory);
        mQueryExecutor = Executors.newCachedThreadPool(threadFactory);
    }
    
    BaiduPCSAbstractDBHandler(Context context, String dbName, int version) {
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        mExecutor = Executors.newSingleThreadExecutor(threadFactory);
        mQueryExecutor = Executors.newCachedThreadPool(threadFactory);
    }

    /**
     * Start a database transaction.
     */
    public void beginTransaction() {
        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.beginTransaction();
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }
    }

    /**
     * Close a database.
     */
    void close() {
        // A non-null but already closed mDB is left in place, and open() keeps returning it
        // because open() asks the helper only when mDB is null.
        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.close();
                mDB = null;
            }
        }
    }

    /**
     * Execute a delete statement on the database.
     * 
     * @param tableName 表名
     * @param whereClause 条件语句
     * @param whereArgs 参数列表
     * @return Number of rows deleted.
     * @see SQLiteDatabase#delete(String, String, String[])
     */    
    public int delete(String tableName, String whereClause, String[] whereArgs) {
        // 0 is returned when the database is unavailable, so it cannot be told apart from "no rows
        // matched".
        int result = 0;
        if (mDB != null) {
            if (mDB.isOpen()) {
               result = mDB.delete(tableName, whereClause, whereArgs);
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }

        return result;
    }

    /**
     * Close a database transaction (which will rollback a transaction if not
     * explicitly closed with endTransactionSuccessful).
     */
    public void endTransaction() {
        if (mDB != null) {
            if (mDB.isOpen()) {
                mDB.endTransaction();
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }
    }

    /**
     * Sets the current database transaction as successful and ends the
     * transaction.
     */
    public void endTransactionSuccessful() {
        if (mDB != null) {
            if (mDB.isOpen()) {
                // Both calls share one try block: if setTransactionSuccessful throws,
                // endTransaction is skipped and the transaction stays open.
                try {
                    mDB.setTransactionSuccessful();
                    mDB.endTransaction();
                } catch (Exception ex) {
                    BaiduPCSLog.e(TAG, ex.getMessage());
                    ex.printStackTrace();
                }
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }
    }

    public void execSQL(String sql) {

        if (mDB != null) {
            if (mDB.isOpen()) {
                try {
                    // A failing statement is only logged; the caller gets no signal that it
                    // failed.
                    mDB.execSQL(sql);
                } catch (SQLException e) {
                    BaiduPCSLog.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }
    }

    public long insert(String tableName, String nullColumnHack, ContentValues values) {
        // -1 is returned both when the database is unavailable and when SQLiteDatabase.insert
        // itself fails.
        long result = -1;
        if (mDB != null) {
            if (mDB.isOpen()) {
                result = mDB.insert(tableName, nullColumnHack, values);
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }
        
        return result;
    }

    /**
     * Open the database.
     * 
     * @return SQLiteDatabase
     */
    SQLiteDatabase open() {
        // Reuses an existing mDB. A SQLiteException from the helper is logged and leaves mDB null,
        // so callers must handle a null result.
        if (mDB == null) {
            if (mDatabaseHelper != null) {              
                try {
                    mDB = mDatabaseHelper.getWritableDatabase();
                } catch (SQLiteException ex) {
                    BaiduPCSLog.e(TAG, ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        return mDB;
    }

    public Cursor query(String sql, String[] selectionArgs) {
        if (mDB != null) {
            if (mDB.isOpen()) {
                // The caller owns the returned Cursor and must close it; null means the database
                // was unavailable.
                return mDB.rawQuery(sql, selectionArgs);
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }

        return null;
    }

    /**
     * 
     * @see SQLiteDatabase#query(String, String[], String, String[], String,
     *      String, String)
     */
    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        if (mDB != null) {
            if (mDB.isOpen()) {
                return mDB.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }

        return null;
    }

    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {

        if (mDB != null) {
            if (mDB.isOpen()) {
                return mDB.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }

        return null;
    }

    public long replace(String tableName, String nullColumnHack, ContentValues values) {
        // As with insert, -1 covers both an unavailable database and a failed replace.
        long result = -1;
        if (mDB != null) {
            if (mDB.isOpen()) {
                result = mDB.replace(tableName, nullColumnHack, values);
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }
        
        return result;
    }

    public void runQueryAsync(final BaiduPCSSQLiteTask query, final Handler handler) {
        mQueryExecutor.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteDatabase db = open();
                // When no open database is available, the query is dropped silently and the
                // handler receives nothing.
                if (db == null || !db.isOpen()) {
                    return;
                } else {
                    query.runQuery(db, handler);
                }
            }

        });
    }

    public void runTransactionAsync(final BaiduPCSSQLiteTask transaction) {
        // The handler is passed through as null, so the task's runTransaction must tolerate a null
        // handler.
        runTransactionAsync(transaction, null);
    }

    public void runTransactionAsync(final BaiduPCSSQLiteTask transaction, final Handler handler) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = open();
                if (db == null || !db.isOpen()) {
                    return;
                } else {
                    transaction.runTransaction(db, handler);
                }
            }
        });
    }

    public void setTransactionSuccessful() {
        if (mDB != null) {
            if (mDB.isOpen()) {
                try {
                    // Android throws IllegalStateException when no transaction is in progress or
                    // it is already marked successful; here that is only logged.
                    mDB.setTransactionSuccessful();
                } catch (IllegalStateException ex) {
                    BaiduPCSLog.e(TAG, ex.getMessage());
                    ex.printStackTrace();
                }
            }
        } else {
            BaiduPCSLog.e(TAG, "Database is not opened");
        }

    }

    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {        
        // -1 marks an unavailable database or a disk I/O error, distinct from 0 rows updated;
        // other SQLite exceptions still propagate to the caller.
        int result = -1;
        if (mDB != null) {
            if (mDB.isOpen()) {
                try {
                    result = mDB.update(tableName, values, whereClause, whereArgs);
                } catch (SQLiteDiskIOException e) {
                    BaiduPCSLog.v(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        } else {
            BaiduPCSLog.e(TAG, "mDBnull,Database is not opened");
        }

        return result;
    }
}
