/*
 * Queries the title, url and created columns of every bookmark and builds all the VBKM text in
 * memory, sending progress as it goes. It then writes the text as UTF-8 to the named file in one
 * step. The handler first gets the total count, then the one-based position of each row once it
 * has been appended.
 */
package com.zalmevik.cloud.backup.bookmark;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;

import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.backup.BackupFragment;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes every browser bookmark to a text file as VBKM blocks and reports the total and the
 * progress to the handler, as ReadFromCallhistoryDB does for the call log.
 */
public class ReadFromBookmarkDB {
    private static final String TAG = "ReadFromBookmarkDB";
    private final ContentResolver contentResolver;
    private final Handler mHandler;

    public ReadFromBookmarkDB(ContentResolver cr, Handler mainHandler) {
        contentResolver = cr;
        mHandler = mainHandler;
    }

    /** Returns the number of bookmarks written, 0 when there are none, -1 on failure. */
    public int writeItemToFile(String fileName) {
        Cursor cursor = contentResolver.query(BookmarkBackUpUtils.BOOKMARKS_URI,
                BookmarkBackUpUtils.columns, BookmarkBackUpUtils.BOOKMARKS_ONLY, null, null);
        // A null cursor means the provider could not be queried, and that is treated as failure
        // rather than as an empty list.
        if (cursor == null) {
            Utility.e(TAG, "no bookmarks provider");
            return -1;
        }
        StringBuilder result = new StringBuilder();
        int count = cursor.getCount();
        try {
            // Sent before the empty check, so the progress view learns the total even when it is
            // zero.
            mHandler.sendMessage(mHandler.obtainMessage(BackupFragment.EVENT_INIT_PROGRESS_TITLE,
                    BackupFragment.BACKUP_TYPE_BOOKMARK, count));
            // No file is created for zero bookmarks, and the finally block still closes the
            // cursor.
            if (count == 0) {
                return 0;
            }
            while (cursor.moveToNext()) {
                result.append("BEGIN:VBKM\nVERSION:1.0\n");
                for (int i = 0; i < BookmarkBackUpUtils.columns.length; i++) {
                    // Null columns are left out, so a block may lack a label. getString(i) follows
                    // the column order of the projection.
                    if (cursor.getString(i) != null) {
                        result.append(BookmarkBackUpUtils.columnsString[i]).append(cursor.getString(i)).append('\n');
                    }
                }
                result.append("END:VBKM\n\n");
                // The position is zero-based, so the first row reports 1 and the last row reports
                // count.
                mHandler.sendMessage(mHandler.obtainMessage(BackupFragment.EVENT_SET_PROGRESS_VALUE,
                        cursor.getPosition() + 1, 0));
            }
        } finally {
            cursor.close();
        }
        try {
            FileOutputStream writer = new FileOutputStream(fileName);
            writer.write(result.toString().getBytes("UTF-8"));
            writer.close();
        } catch (IOException e) {
            Utility.e(TAG, "cannot write " + fileName + ": " + e);
            return -1;
        }
        return count;
    }
}
