/*
 * Runs one resumable download on a worker thread, sharing mIsPause, mOffset, the request slot and
 * the task counter with BaiduPCSFileTransferTask. Bytes go to a temporary file whose length gives
 * the Range start of the next run. The offset is saved as it grows, and only a complete body is
 * renamed to the local path. A pause stops the read loop and becomes the pause state in run, never
 * a failure.
 */
package com.baidu.pcs;

import android.content.Context;
import android.database.Cursor;

import com.baidu.pcs.file.BaiduPCSFileTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;

/**
 * 文件下载任务. The file comes into a temporary file beside the local path, from the bytes that
 * file already holds on, and takes the local path once complete; so a paused or failed download
 * resumes where it stopped.
 */
public class BaiduPCSFileDownloadTask extends BaiduPCSFileTransferTask {

    /**
     * Rebuilds a saved task from its database row.
     */
    public BaiduPCSFileDownloadTask(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;
    }

    public BaiduPCSFileDownloadTask(Context context, String localPath, String remotePath,
            BaiduPCSFileTaskListener listener) {
        super(context, localPath, remotePath);
        mContext = context;
        mType = TYPE_TASK_DOWNLOAD;
        mFileTaskListener = listener;
    }

    @Override
    public void run() {
        try {
            if (!mIsPause) {
                download();
            }
            // A pause during the transfer leaves the state at transaction, so it is switched here.
            if (mIsPause && getCurrentState() != STATE_TASK_TRANSACTION_PAUSE) {
                setTaskState(STATE_TASK_TRANSACTION_PAUSE);
            }
        } finally {
            // Runs even when download throws, so the count of running or waiting tasks always
            // drops once per run.
            mRunningOrWaitingTasks.decrementAndGet();
        }
    }

    private void download() {
        setTaskState(STATE_TASK_TRANSACTION);
        File temp = new File(BaiduPCSFileHelper.createTempPath(mLocalPath));
        // 0 when the temporary file does not exist yet, which means a full download.
        long offset = temp.length();
        HttpGet get = new HttpGet(buildUrl("pcs/file", "download", "path", mRemotePath));
        if (offset > 0) {
            // Example: 1048576 bytes already held send "bytes=1048576-".
            get.addHeader("Range", "bytes=" + offset + "-");
        }
        synchronized (mRequestLock) {
            // Stored under the lock so another thread can reach the live request.
            mRequest = get;
        }
        PCSRawHTTPResponse raw = sendHttpRequest(get, makeHttpClient());
        BaiduPCSActionInfo.PCSSimplefiedResponse status = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        if (failed(raw, status)) {
            fail(status.errorCode, status.message);
            return;
        }
        if (raw.response.getStatusLine().getStatusCode() != 206) {
            // A server that ignores Range answers 200 with the whole file, so writing restarts at
            // byte 0 and the stream below truncates instead of appending.
            offset = 0;
        }
        HttpEntity entity = raw.response.getEntity();
        // Content length counts only the bytes sent: 1048576 held plus 2097152 sent gives a size
        // of 3145728.
        long size = offset + entity.getContentLength();
        setFileSize(size);
        long updateTime = 0;
        try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(temp, offset > 0)) {
            byte[] buffer = new byte[8192];
            // The pause flag is checked before each read, so a pause stops at a chunk boundary.
            for (int n; !mIsPause && (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
                offset += n;
                mOffset = offset;
                long time = notifyProgressWithInterval(updateTime, offset, size);
                // A changed time means progress was just reported; only then is the offset saved,
                // which limits how often it is stored.
                if (time != updateTime) {
                    updateTime = time;
                    setCurrentOffset(offset);
                }
            }
        } catch (IOException e) {
            // The length on disk, not the counter, is saved, so the next run resumes from bytes
            // that really reached the file.
            setCurrentOffset(temp.length());
            fail(-1, e.getMessage());
            return;
        }
        setCurrentOffset(offset);
        if (mIsPause) {
            // A paused run keeps the temporary file for the next run.
            return;
        }
        if (!temp.renameTo(new File(mLocalPath))) {
            fail(-1, "cannot rename " + temp + " to " + mLocalPath);
            return;
        }
        setTaskState(STATE_TASK_DONE);
        notifyProgress(size, size);
        notifyStatus(0, "success");
    }

    /** Ends the run as failed, unless a pause stopped it. */
    private void fail(int errorCode, String message) {
        // A pause ends the run quietly, and run then sets the pause state.
        if (mIsPause) {
            return;
        }
        // Server error 31066 marks a missing remote file and an ENOSPC message a full local disk;
        // other failures carry no extra info.
        setExtraInfoNum(errorCode == 31066 ? EXTRAINFONUM_FILE_NOT_EXIST
                : message != null && message.contains("ENOSPC") ? EXTRAINFONUM_NO_SDCARD_SPACE : EXTRAINFONUM_NO);
        setTaskState(STATE_TASK_TRANSACTION_FAILED);
        notifyStatus(errorCode, message);
    }
}
