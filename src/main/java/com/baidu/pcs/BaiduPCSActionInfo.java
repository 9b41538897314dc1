/*
 * Holds the result and option types shared by all request helpers and tasks, plus the server
 * address every URL starts with. Each response type carries its own status object, filled by
 * requestJson or failed, next to the fields parsed from a successful answer.
 */
package com.baidu.pcs;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The value types the facade returns and takes, and the address of the storage server.
 */
public class BaiduPCSActionInfo {

    /**
     * The storage server every request goes to: the stand-in on this machine.
     */
    public static final String PCS_SERVER = "http://localhost:18090";

    /**
     * errorCode 0 means success; other codes are the server's error_code, or -1 for a failure on
     * this side (no answer, local file error), with message saying why.
     */
    public static class PCSSimplefiedResponse {
        /**
         * Starts at 0, so a response counts as success until a failure writes to it.
         */
        public int errorCode = 0;
        public String message = null;
    }

    /**
     * Filled by BaiduPCSActionBase.fileInfo; missing fields stay "", 0 or false.
     */
    public static class PCSCommonFileInfo {
        public String path;
        public boolean isDir;
        public long size;
        /** Creation time in seconds. */
        public long cTime;
    }

    public static class PCSFileInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
    }

    public static class PCSListInfoResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSCommonFileInfo> list = new ArrayList<PCSCommonFileInfo>();
    }

    public static class PCSMetaResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public PCSCommonFileInfo commonFileInfo;
    }

    public static class PCSDifferEntryInfo {
        /**
         * True when the diff entry's isdelete is not 0.
         */
        public boolean isDeleted;
        public PCSCommonFileInfo commonFileInfo;
    }

    public static class PCSDiffResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSDifferEntryInfo> entries = new ArrayList<PCSDifferEntryInfo>();
        /**
         * "" when the answer had none; passed unchanged to the next diff call.
         */
        public String cursor;
    }

    public static class PCSFileFromToInfo {
        public String from;
        public String to;
    }

    public static class PCSFileFromToResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
    }

    public static class PCSQuotaResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public long total;
        public long used;
    }

    public static class PCSThumbnailResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public Bitmap bitmap;
    }

    public static class PCSFileLinkResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        /**
         * In the order of the answer's links array; empty on failure.
         */
        public List<String> links = new ArrayList<String>();
    }

    /** One offline (server-side) download task; status is the server's task status, 0 = done. */
    public static class PCSCloudDownloadTaskInfo {
        public String taskId;
        public String sourceUrl;
        public String savePath;
        /**
         * Read with optInt, so an answer without status also gives 0.
         */
        public int status;
        public long fileSize;
        public long finishedSize;
    }

    public static class PCSCloudDownloadResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        /**
         * Also set by a cancel that failed, so read status first.
         */
        public String taskId;
    }

    public static class PCSCloudDownloadTaskListResponse {
        public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
        public List<PCSCloudDownloadTaskInfo> list = new ArrayList<PCSCloudDownloadTaskInfo>();
    }

    /**
     * Adds nothing to its parent; the two distinct types only tell the progress and status queries
     * apart while tasks parses both.
     */
    public static class PCSCloudDownloadQueryTaskProgressResponse extends PCSCloudDownloadTaskListResponse {
    }

    public static class PCSCloudDownloadQueryTaskStatusResponse extends PCSCloudDownloadTaskListResponse {
    }

    /** What an upload does when the remote file exists; without one the server answers 31061. */
    public enum PCSUploadSameNameFile {
        /**
         * The constant names are sent verbatim as ondup, so renaming one changes the request.
         */
        overwrite, newcopy
    }

    public enum PauseTaskType {
        DOWNLOAD, UPLOAD, ALL
    }
}
