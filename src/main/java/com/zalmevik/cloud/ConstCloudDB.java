package com.zalmevik.cloud;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the content provider under AUTHORITY. Each nested class names one table's URI, MIME
 * types, default sort order and columns, and these strings must match the provider's own names.
 * All three tables share the same two MIME types, so a type alone never tells which table a URI
 * points at. Several column names repeat across tables: operation_id, user_id, file_name and
 * description. Downloads.FILE_TARGET_PATH and Uploads.FILE_TARGET_SERVER_PATH both map to
 * "target_path". Each table also gets _id from BaseColumns, and HiCloud keeps its token in the
 * Operations row with _id 1. The Downloads and Uploads sort orders use st_time columns that no
 * constant here names, so renaming those columns means editing the sort strings too.
 */
public final class ConstCloudDB {
    // This class cannot be instantiated
    private ConstCloudDB() {
    }

    public static final String AUTHORITY = "com.zalmevik.cloud.controller.provider.ConstCloudDB";

    /**
     * Downloads table
     */
    public static final class Downloads implements BaseColumns {
        // This class cannot be instantiated
        private Downloads() {
        }

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cloud_downloads");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of cloud_downloads.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.cloud";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single cloud_downloads.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.cloud";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "download_st_time DESC";

        /**
         * This download belongs to which oper, with this operation_id
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String OPERATION_ID = "operation_id";

        /**
         * The user id for this download file
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String USER_ID = "user_id";

        /**
         * The file name
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FILE_NAME = "file_name";

        /**
         * The target path for download file
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FILE_TARGET_PATH = "target_path";

        /**
         * The file server path
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FILE_SERVER_PATH = "server_path";

        /**
         * The file description
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FILE_DESCRIPTION = "description";

        /**
         * The total size for current file
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String FILE_DOWNLOAD_PROGRESS_TOTAL = "download_progress_sum";

        /**
         * The downloaded size for current file
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String FILE_DOWNLOAD_PROGRESS_CURRENT = "download_progress_cur";

    }

    /**
     * Uploads table
     */
    public static final class Uploads implements BaseColumns {
        // This class cannot be instantiated
        private Uploads() {
        }

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cloud_uploads");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of cloud_uploads.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.cloud";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single cloud_uploads.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.cloud";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "upload_st_time DESC";

        /**
         * This upload belongs to which oper, with this operation_id
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String OPERATION_ID = "operation_id";

        /**
         * The user id for this upload file
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String USER_ID = "user_id";

        /**
         * Client local path for upload file
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FILE_LOCAL_PATH = "local_path";

        /**
         * The target server path for upload file
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FILE_TARGET_SERVER_PATH = "target_path";

        /**
         * The file name
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FILE_NAME = "file_name";

        /**
         * The file description
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FILE_DESCRIPTION = "description";

        /**
         * The total size for current file
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String FILE_UPLOAD_PROGRESS_TOTAL = "upload_progress_sum";

        /**
         * The uploaded size for current file
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String FILE_UPLOAD_PROGRESS_CURRENT = "upload_progress_cur";

    }
    
    /**
     * Operations table
     */
    public static final class Operations  implements BaseColumns {
        // This class cannot be instantiated
        private Operations() {
        }

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cloud_operations");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of operations.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.cloud";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single operation.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.cloud";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "operation_id DESC";

        /**
         * The id for each operation
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String OPERATION_ID = "operation_id";
        
        /**
         * The name for each operation
         */
        public static final String OPERATION_NAME = "operation_name";
        
        /**
         * The description for each operation
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String OPERATION_DESCRIPTION = "description";
        
        /**
         * User Name of login user
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TOKEN_USERNAME = "token_username";
        
        /**
         * Token content of login user
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TOKEN_CONTENT = "token_content";
        
        /**
         * Token expires time of login user
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TOKEN_EXPIRESTIME = "token_expirestime";
    }
}
