/*
 * Static helpers that map a transfer task to its row and back. createTask inserts at once under
 * the database lock, and loadTaskByCursor fills a task from one row. deleteTask and the update
 * helpers queue their writes through runTransactionAsync and return before the writes run.
 */
package com.baidu.pcs.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.baidu.pcs.BaiduPCSCommon;
import com.baidu.pcs.BaiduPCSFileHelper;
import com.baidu.pcs.BaiduPCSFileTransferTask;

import static com.baidu.pcs.file.BaiduPCSTaskDBHandler.*;

/**
 * Writes and reads a transfer task's row. A new row is written at once, since its id names the
 * task; later changes are queued in order on the database's own thread.
 */
public class BaiduPCSTaskDBManager {

    /** Writes the task's row for the current account and gives the task its id. */
    public static long createTask(Context context, BaiduPCSFileTransferTask task) {
        ContentValues values = new ContentValues();
        // The row belongs to the account current at creation, which later reads filter on.
        values.put(ACCOUNT, BaiduPCSCommon.getInstance().getAccountID());
        values.put(TYPE, task.getmType());
        values.put(LOCAL_PATH, task.getmLocalPath());
        values.put(REMOTE_PATH, task.getmRemotePath());
        values.put(SIZE, task.getmSize());
        values.put(OFFSET, task.getmOffset());
        // Every new row starts pending, whatever state the task object holds.
        values.put(STATE, BaiduPCSFileTransferTask.STATE_TASK_PENDING);
        values.put(EXTRA_INFO, task.getExtraInfoNum());
        BaiduPCSTaskDBHandler db = BaiduPCSTaskDBHandler.getInstance(context);
        long id;
        // Same lock as the reader's query, so open and insert do not interleave with another
        // thread's use of the database.
        synchronized (db) {
            db.open();
            id = db.insert(TABLE, null, values);
        }
        // The row id becomes the task id that deleteTask and the queued updates later match on.
        task.setmTaskId(id);
        return id;
    }

    /**
     * Fills task from the cursor's row. A task whose run the end of the app cut short comes back
     * pending, so that it is started again.
     */
    public static void loadTaskByCursor(Context context, BaiduPCSFileTransferTask task, Cursor cursor) {
        task.setmTaskId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
        task.setmType(cursor.getInt(cursor.getColumnIndexOrThrow(TYPE)));
        task.setmLocalPath(cursor.getString(cursor.getColumnIndexOrThrow(LOCAL_PATH)));
        task.setmRemotePath(cursor.getString(cursor.getColumnIndexOrThrow(REMOTE_PATH)));
        // The name comes from the local path for both uploads and downloads.
        task.setFileName(BaiduPCSFileHelper.getFileName(task.getmLocalPath()));
        task.setmSize(cursor.getLong(cursor.getColumnIndexOrThrow(SIZE)));
        task.setmOffset(cursor.getLong(cursor.getColumnIndexOrThrow(OFFSET)));
        task.setExtraInfoNum(cursor.getInt(cursor.getColumnIndexOrThrow(EXTRA_INFO)));
        int state = cursor.getInt(cursor.getColumnIndexOrThrow(STATE));
        // A row saved in STATE_TASK_TRANSACTION, for example, loads as STATE_TASK_PENDING, while
        // STATE_TASK_DONE and any other state load unchanged.
        boolean cutShort = state == BaiduPCSFileTransferTask.STATE_TASK_REQUEST
                || state == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION
                || state == BaiduPCSFileTransferTask.STATE_TASK_CREATE;
        task.setCurrentState(cutShort ? BaiduPCSFileTransferTask.STATE_TASK_PENDING : state);
    }

    public static void deleteTask(Context context, final long id) {
        // Queued, so the row can still be read until the write runs.
        BaiduPCSTaskDBHandler.getInstance(context).runTransactionAsync(new BaiduPCSSQLiteTask() {
            @Override
            public void runTransaction(SQLiteDatabase db, Handler handler) {
                db.delete(TABLE, ID + "=?", new String[] { String.valueOf(id) });
            }
        });
    }

    public static void updateTaskState(Context context, long id, int state, int extraInfoNum) {
        ContentValues values = new ContentValues();
        values.put(STATE, state);
        // State and extra info are written together in one update.
        values.put(EXTRA_INFO, extraInfoNum);
        update(context, id, values);
    }

    public static void updateTaskOffset(Context context, long id, long offset) {
        ContentValues values = new ContentValues();
        values.put(OFFSET, offset);
        update(context, id, values);
    }

    public static void updateTaskSize(Context context, long id, long size) {
        ContentValues values = new ContentValues();
        values.put(SIZE, size);
        update(context, id, values);
    }

    private static void update(Context context, final long id, final ContentValues values) {
        BaiduPCSTaskDBHandler.getInstance(context).runTransactionAsync(new BaiduPCSSQLiteTask() {
            @Override
            public void runTransaction(SQLiteDatabase db, Handler handler) {
                // values is read only when the queued write runs, so the caller must not change it
                // after the call; an id with no row updates nothing.
                db.update(TABLE, values, ID + "=?", new String[] { String.valueOf(id) });
            }
        });
    }
}
