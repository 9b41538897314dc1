/*
 * Callbacks for one transfer task, each passed the task itself so one listener can follow many;
 * getFileTaskListFromDb sets it on every task it loads.
 */
package com.baidu.pcs.file;

import com.baidu.pcs.BaiduPCSFileTransferTask;

/**
 * Follows a transfer task: its progress, and its status (0 when done, else an error code).
 */
public interface BaiduPCSFileTaskListener {

    /** The least time in ms between two onProgress calls. */
    long progressInterval();

    void onProgress(BaiduPCSFileTransferTask task, long current, long total);

    void onStatus(BaiduPCSFileTransferTask task, int errorCode, String msg);
}
