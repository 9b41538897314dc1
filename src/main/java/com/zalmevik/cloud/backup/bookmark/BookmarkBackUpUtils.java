/*
 * Shared constants for writing and reading bookmark backups.
 */
package com.zalmevik.cloud.backup.bookmark;

import android.net.Uri;

/**
 * The browser's bookmarks and the VBKM text they are backed up as: one block a bookmark, a
 * label for each column below.
 */
public class BookmarkBackUpUtils {
    public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
    /** The browser keeps history in the same table; these rows are the bookmarks. */
    public static final String BOOKMARKS_ONLY = "bookmark=1";
    /**
     * Parallel to columnsString: index i pairs a column with its label, for example url with
     * "URL:".
     */
    public static final String[] columns = new String[]{"title", "url", "created"};
    public static final String[] columnsString = new String[]{"TITLE:", "URL:", "CREATED:"};
}
