/*
 * Reads a backup file line by line as UTF-8. Labelled lines between BEGIN:VBKM and END:VBKM are
 * collected into ContentValues, and each finished block is inserted as a bookmark row. A block
 * with no URL, or with a URL already bookmarked, is dropped and not counted.
 */
package com.zalmevik.cloud.backup.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.zalmevik.cloud.Utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Restores the VBKM blocks of a backup file as browser bookmarks, skipping a URL that is
 * already bookmarked.
 */
public class WriteToBookmarkDB {
    private static final String TAG = "WriteToBookmarkDB";
    private final ContentResolver contentResolver;

    public WriteToBookmarkDB(ContentResolver cr) {
        contentResolver = cr;
    }

    /** Returns the number of bookmarks added, or -1 when the file cannot be read. */
    public int recoverToDB(String fileName) {
        int count = 0;
        // Null while outside a block, so lines before the first BEGIN or after an END are skipped.
        ContentValues values = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.equals("BEGIN:VBKM")) {
                        values = new ContentValues();
                    } else if (line.equals("END:VBKM") && values != null) {
                        // Duplicates are checked against the provider before each insert, so
                        // restoring the same file a second time adds nothing.
                        if (values.getAsString("url") != null && !exists(values.getAsString("url"))) {
                            // Marks the row as a bookmark so that it matches BOOKMARKS_ONLY rather
                            // than counting as history.
                            values.put("bookmark", 1);
                            contentResolver.insert(BookmarkBackUpUtils.BOOKMARKS_URI, values);
                            count++;
                        }
                        values = null;
                    } else if (values != null) {
                        for (int i = 0; i < BookmarkBackUpUtils.columns.length; i++) {
                            if (line.startsWith(BookmarkBackUpUtils.columnsString[i])) {
                                values.put(BookmarkBackUpUtils.columns[i],
                                        line.substring(BookmarkBackUpUtils.columnsString[i].length()));
                            }
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Utility.e(TAG, "cannot read " + fileName + ": " + e);
            return -1;
        }
        return count;
    }

    private boolean exists(String url) {
        Cursor cursor = contentResolver.query(BookmarkBackUpUtils.BOOKMARKS_URI, null,
                BookmarkBackUpUtils.BOOKMARKS_ONLY + " AND url=?", new String[]{url}, null);
        if (cursor == null) {
            // A failed query counts as not present, so the block is inserted.
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
