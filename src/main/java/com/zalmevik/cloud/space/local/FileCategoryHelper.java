/*
 * Builds a query on the external files table that matches the category's extensions against each
 * file's path. It returns the cursor in the chosen sort order. The enum holds the extensions, and
 * query turns them into an OR of LIKE patterns, each with its own bound argument.
 */
package com.zalmevik.cloud.space.local;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.zalmevik.cloud.space.local.category.FileSortHelper;

/**
 * Finds the files of a category in the phone's media index (the MediaStore files table) by their
 * extension, so that no folder has to be walked.
 */
public class FileCategoryHelper {

    public enum FileCategory {
        Doc("doc", "docx", "pdf", "ppt", "pps", "pptx", "xls", "xlsx", "txt", "htm", "html"),
        Apk("apk");

        /**
         * Extensions without the dot, each matched as the end of the path.
         */
        final String[] extensions;

        FileCategory(String... extensions) {
            this.extensions = extensions;
        }
    }

    private final Context mContext;

    public FileCategoryHelper(Context context) {
        mContext = context;
    }

    /** Rows with the _data path of each file of the category, or null for no category. */
    public Cursor query(FileCategory category, FileSortHelper.SortMethod sort) {
        if (category == null) {
            return null;
        }
        StringBuilder selection = new StringBuilder();
        String[] args = new String[category.extensions.length];
        for (int n = 0; n < args.length; n++) {
            // One LIKE clause per extension, joined by OR. For Apk this gives "_data LIKE ?" with
            // the argument "%.apk".
            selection.append(n == 0 ? "" : " OR ").append(FileColumns.DATA).append(" LIKE ?");
            args[n] = "%." + category.extensions[n];
        }
        // sort must not be null, because its orderBy is read here.
        return mContext.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] { FileColumns._ID, FileColumns.DATA }, selection.toString(), args,
                sort.orderBy);
    }
}
