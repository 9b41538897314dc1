/*
 * Holds the ORDER BY clause each sort method passes to a content query, as
 * FileCategoryHelper.query uses it.
 */
package com.zalmevik.cloud.space.local.category;

import android.provider.MediaStore.Files.FileColumns;

/** How a category list is ordered. */
public class FileSortHelper {

    public enum SortMethod {
        /** by file title, ignoring case */
        name(FileColumns.TITLE + " COLLATE NOCASE");

        public final String orderBy;

        SortMethod(String orderBy) {
            this.orderBy = orderBy;
        }
    }
}
