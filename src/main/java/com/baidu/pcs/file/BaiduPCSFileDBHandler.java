/*
 * Turns the task table's rows back into transfer tasks and checks for duplicates before a task is
 * added. Every read goes through query, which opens the shared database under its lock and returns
 * a cursor. The caller then walks and closes that cursor.
 */
package com.baidu.pcs.file;

import android.content.Context;
import android.database.Cursor;

import com.baidu.pcs.BaiduPCSCommon;
import com.baidu.pcs.BaiduPCSFileDownloadTask;
import com.baidu.pcs.BaiduPCSFileTransferTask;
import com.baidu.pcs.BaiduPCSFileUploadTask;

import java.util.ArrayList;

import static com.baidu.pcs.file.BaiduPCSTaskDBHandler.*;

/**
 * Reads the stored transfer tasks back as tasks, through the tasks' database.
 */
public class BaiduPCSFileDBHandler {

    /**
     * One shared instance; it holds no state of its own.
     */
    private static final BaiduPCSFileDBHandler sInstance = new BaiduPCSFileDBHandler();

    public static BaiduPCSFileDBHandler getInstance() {
        return sInstance;
    }

    /** Hands the stored tasks of accountId to processor. */
    public void initTasksFromDB(String accountId, Context context, BaiduPCSFileTaskProcessorInterface processor) {
        // Tasks are handed over with no listener set.
        for (BaiduPCSFileTransferTask task : getFileTaskListFromDb(accountId, context, null)) {
            processor.addTask(task);
        }
    }

    /** The stored tasks of the account name, oldest first, each followed by listener. */
    public ArrayList<BaiduPCSFileTransferTask> getFileTaskListFromDb(String name, Context context,
            BaiduPCSFileTaskListener listener) {
        ArrayList<BaiduPCSFileTransferTask> tasks = new ArrayList<BaiduPCSFileTransferTask>();
        Cursor cursor = query(context, ACCOUNT + "=?", new String[] { name });
        while (cursor != null && cursor.moveToNext()) {
            // The type column alone picks the class: a download for TYPE_TASK_DOWNLOAD, an upload
            // for any other value.
            BaiduPCSFileTransferTask task = cursor.getInt(cursor.getColumnIndexOrThrow(TYPE))
                    == BaiduPCSFileTransferTask.TYPE_TASK_DOWNLOAD ? new BaiduPCSFileDownloadTask(context, cursor)
                    : new BaiduPCSFileUploadTask(context, cursor);
            task.setFileTaskListener(listener);
            tasks.add(task);
        }
        // A null cursor gives an empty list; otherwise the cursor is closed once every row is
        // read.
        if (cursor != null) {
            cursor.close();
        }
        return tasks;
    }

    /**
     * Whether the current account has an unfinished stored task of the same kind: an upload to
     * the same remote path, or a download to the same local path.
     */
    public boolean checkExistTask(Context context, BaiduPCSFileTransferTask task) {
        boolean upload = task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_UPLOAD;
        // The account is the current one from BaiduPCSCommon, not one stored on the task, and
        // finished tasks (STATE_TASK_DONE) never count as duplicates.
        Cursor cursor = query(context, ACCOUNT + "=? AND " + TYPE + "=? AND " + (upload ? REMOTE_PATH : LOCAL_PATH)
                + "=? AND " + STATE + "<>?", new String[] { BaiduPCSCommon.getInstance().getAccountID(),
                String.valueOf(task.getmType()), upload ? task.getmRemotePath() : task.getmLocalPath(),
                String.valueOf(BaiduPCSFileTransferTask.STATE_TASK_DONE) });
        boolean exist = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return exist;
    }

    private static Cursor query(Context context, String selection, String[] args) {
        BaiduPCSTaskDBHandler db = BaiduPCSTaskDBHandler.getInstance(context);
        // Locking the singleton keeps this open and query from interleaving with another thread's
        // open and insert in createTask; the cursor leaves the lock, and its caller must close it.
        synchronized (db) {
            db.open();
            return db.query(TABLE, null, selection, args, null, null, ID);
        }
    }
}
