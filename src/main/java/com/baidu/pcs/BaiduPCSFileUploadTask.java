/*
 * Runs one upload on a worker thread. It records the file size, sends the whole file as a
 * multipart POST, and learns of progress through the UploadCounter that uploadBody calls while
 * writing the body. The counter also checks mIsPause and throws to stop the body midway, and run
 * then sets the pause state. Success is any answer below 300, and its body is discarded.
 */
package com.baidu.pcs;

import android.content.Context;
import android.database.Cursor;

import com.baidu.pcs.file.BaiduPCSFileTaskListener;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * 文件上传任务. The file goes up in one request (file?method=upload), so a paused or failed
 * upload starts again from its first byte.
 */
public class BaiduPCSFileUploadTask extends BaiduPCSFileTransferTask {

    public BaiduPCSFileUploadTask(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;
    }

    public BaiduPCSFileUploadTask(Context context, String localPath, String remotePath,
            BaiduPCSFileTaskListener listener) {
        super(context, localPath, remotePath);
        mContext = context;
        mType = TYPE_TASK_UPLOAD;
        mFileTaskListener = listener;
    }

    @Override
    public void run() {
        try {
            if (!mIsPause) {
                upload();
            }
            if (mIsPause && getCurrentState() != STATE_TASK_TRANSACTION_PAUSE) {
                setTaskState(STATE_TASK_TRANSACTION_PAUSE);
            }
        } finally {
            // Always runs, so the shared task count drops once per run, even when upload throws.
            mRunningOrWaitingTasks.decrementAndGet();
        }
    }

    private void upload() {
        setTaskState(STATE_TASK_TRANSACTION);
        File file = new File(mLocalPath);
        // Set before the existence check, so a missing file shows a size of 0.
        setFileSize(file.length());
        setCurrentOffset(0);
        if (!file.isFile()) {
            fail(-1, "file does not exist: " + mLocalPath);
            return;
        }
        // ondup comes from setUploadSameNameFile and is left out when unset.
        HttpPost post = new HttpPost(buildUrl("pcs/file", "upload", "path", mRemotePath, "ondup", mUploadSameNameFile));
        post.setEntity(uploadBody(file, new UploadCounter() {
            private long mUpdateTime = 0;

            @Override
            public void sent(long bytes) throws IOException {
                if (mIsPause) {
                    // Throwing stops writing the body, so a pause cuts the request short.
                    throw new IOException("paused");
                }
                // The counted bytes include multipart headers and boundaries and pass the file
                // length near the end; the clamp keeps the offset within mSize.
                mOffset = Math.min(bytes, mSize);
                long time = notifyProgressWithInterval(mUpdateTime, mOffset, mSize);
                if (time != mUpdateTime) {
                    mUpdateTime = time;
                    setCurrentOffset(mOffset);
                }
            }
        }));
        synchronized (mRequestLock) {
            // Stored under the lock so another thread can reach the live request.
            mRequest = post;
        }
        PCSRawHTTPResponse raw = sendHttpRequest(post, makeHttpClient());
        BaiduPCSActionInfo.PCSSimplefiedResponse status = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        if (failed(raw, status)) {
            fail(status.errorCode, status.message);
            return;
        }
        // The body is not read, only drained so the connection is released.
        EntityUtils.consumeQuietly(raw.response.getEntity());
        setCurrentOffset(mSize);
        setTaskState(STATE_TASK_DONE);
        notifyProgress(mSize, mSize);
        notifyStatus(0, "success");
    }

    /** Ends the run as failed, unless a pause stopped it. */
    private void fail(int errorCode, String message) {
        // A pause ends the run quietly, and run then sets the pause state.
        if (mIsPause) {
            return;
        }
        // A -1 failure with the local file gone counts as a missing file, and server error 31112
        // as no remote space.
        setExtraInfoNum(errorCode == -1 && !new File(mLocalPath).isFile() ? EXTRAINFONUM_FILE_NOT_EXIST
                : errorCode == 31112 ? EXTRAINFONUM_NO_REMOTE_SPACE : EXTRAINFONUM_NO);
        setTaskState(STATE_TASK_TRANSACTION_FAILED);
        notifyStatus(errorCode, message);
    }
}
