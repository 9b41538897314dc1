/*
 * Serves as the base for upload and download tasks. It holds a task's id, paths, size, offset,
 * state code and extra-info number, and mirrors changes to state, offset and size into the task
 * database through BaiduPCSTaskDBManager, unless the shared static mFileClientClosed flag is set.
 * start marks the task pending and clears the pause flag; pause and pauseWithNoRequestAbort mark
 * it paused and raise the flag; remove pauses and then deletes the row. sendHttpRequest retries a
 * request until it gets a response, runs out of attempts or sees the pause flag. abortRequest
 * stops the stored request on a separate thread. Progress and status reach the listener through
 * the notify methods.
 */
package com.baidu.pcs;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.baidu.pcs.file.BaiduPCSFileTaskListener;
import com.baidu.pcs.file.BaiduPCSTaskDBManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;

/**
 * 文件传输任务抽象类.
 * 实现上传/下载文件相关功能.
 */
public abstract class BaiduPCSFileTransferTask extends BaiduPCSActionBase implements Runnable {

    private static final String TAG = "TransferTask";

    /* 最小上报进度间隔. */
    private static final long MINIMAL_INTERNAL = 1000;

    /* 默认上报进度间隔. */
    private static final long DEFAULT_INTERNAL = 2000;

    /* 上传/下载任务. */
    public static final int TYPE_TASK_UPLOAD = 0;
    public static final int TYPE_TASK_DOWNLOAD = 1;

    /* -------------------------------状态码------------------------------------ */
    /* 任务刚开始时的状态. */
    public static final int STATE_TASK_PENDING = 100;
    
    /* 文件请求. */
    public static final int STATE_TASK_REQUEST = 101;
    
    /* 文件请求失败. */
    public static final int STATE_TASK_REQUEST_FAILED = 103;
    
    /* 文件传输. */
    public static final int STATE_TASK_TRANSACTION = 104;
    
    /* 文件传输暂停. */
    public static final int STATE_TASK_TRANSACTION_PAUSE = 105;

    /* 文件传输失败. */
    public static final int STATE_TASK_TRANSACTION_FAILED = 106;
    
    /* 文件存储. */
    public static final int STATE_TASK_CREATE = 107;
    
    /* 文件存储失败. */
    public static final int STATE_TASK_CREATE_FAILED = 109;
    
    /* 任务完成. */
    public static final int STATE_TASK_DONE = 110;
    
    /* 取消任务. */
    public static final int STATE_TASK_CANCELLED = 112;
    /* -------------------------------状态码------------------------------------ */

    /* 无附加信息. */
    static final int EXTRAINFONUM_NO = 0;
    
    /* 文件不存在. */
    static final int EXTRAINFONUM_FILE_NOT_EXIST = 1;
    
    /* 空间不足，云端没有空间. */
    static final int EXTRAINFONUM_NO_REMOTE_SPACE = 2;
    
    /* 空间不足，本地没有空间. */
    static final int EXTRAINFONUM_NO_SDCARD_SPACE = 3;

    /**
     * Incremented by start; isRunningOrWaiting treats any value of 1 or more as a task already
     * queued.
     */
    final AtomicInteger mRunningOrWaitingTasks = new AtomicInteger(0);
    /**
     * Context passed to every BaiduPCSTaskDBManager call.
     */
    protected Context mContext = null;
    /**
     * Key of the task's database row and the basis of equals; -1 until assigned.
     */
    protected long mTaskId = -1L;
    protected int mType = 0; //上传 或者 下载 任务.

    /* 本地文件路径. */
    protected String mLocalPath = "";

    /* 远程文件路径. */
    protected String mRemotePath = "";

    /* 文件名称. */
    protected String mFileName = "";
    protected String mDate = null;

    /* 文件大小. */
    protected long mSize = 0;

    /* 文件目前偏移. */
    protected long mOffset = 0;

    /**
     * 任务暂停时为true, 任务开始时为false. 修改时持有mPauseLock锁
     * */
    protected volatile boolean mIsPause = false;
    protected long mOrignalOffset = 0;
    protected String mData1 = null;
    protected String mData2 = null;
    protected String mData3 = null;
    protected String mData4 = null;
    /**
     * Written to the database together with the state in setTaskState.
     */
    protected int mExtraInfoNum = EXTRAINFONUM_NO;
    /**
     * -1 matches none of the STATE_TASK codes until a state is set.
     */
    protected int mCurrentState = -1;

    /**
     * Guards the write of mCurrentState in setTaskState.
     */
    protected Object mStateLock = new Object();

    protected Object mPauseLock = new Object();
    protected BaiduPCSFileTaskListener mFileTaskListener = null;
    /**
     * 设置为true的时候表示不再把状态/进度/大小更新到DB.
     * */
    static boolean mFileClientClosed = false;

    /**
     * Request in flight; abortRequest aborts it and sets it back to null under mRequestLock.
     */
    HttpRequestBase mRequest = null;
    protected Object mRequestLock = new Object();

    /**
     * 构造方法.
     * 传递参数为指向数据的Cursor和上下文.
     * 
     * @param context 上下文
     * @param cursor 数据
     */
    public BaiduPCSFileTransferTask(Context context, Cursor cursor) {
        initState();
        // Fields are filled from the cursor's current row by the database manager rather than
        // assigned here.
        BaiduPCSTaskDBManager.loadTaskByCursor(context, this, cursor);
    }

    /**
     * 构造方法.
     * 
     * @param loaclPath 本地路径
     * @param remotePath 远程路径 
     */
    public BaiduPCSFileTransferTask(Context context, String loaclPath, String remotePath) {
        mLocalPath = loaclPath;
        mRemotePath = remotePath;
        // The name comes from the local path through getFileName, so a temporary suffix is not
        // part of it.
        mFileName = BaiduPCSFileHelper.getFileName(mLocalPath);
        initState();
        Log.i(TAG, "remote path " + remotePath);
    }

    private void initState() {

    }

    /**
     * 返回true的时候表示不再把状态/进度/大小更新到DB.
     * */
    boolean getFileClientClosed() {
        return mFileClientClosed;
    }

    /**
     * 设置是否不再把状态/进度/大小更新到DB.
     * */
    static void setFileClientClosed(boolean closed) {
        mFileClientClosed = closed;
    }

    /**
     * 创建文件.
     * 
     * @return file 文件
     */
    public File getFile() {
        // No existence check is made; the File simply wraps whatever getFilePath returns.
        String filePath = getFilePath();
        return new File(filePath);
    }

    /**
     * 获取文件名
     * 
     * @return mFileName
     */
    public String getFileName() {
        return mFileName;
    }

    // 设置文件名
    public void setFileName(String filename) {
        mFileName = filename;
    }

    /**
     * 获取文件路径
     * 
     * @return filePath 文件路径
     */
    public String getFilePath() {
        return mLocalPath;
    }

    /**
     * 获取当前状态码
     * 
     * @return mCurrentState 状态码
     */
    public final int getCurrentState() {
        return mCurrentState;
    }

    /**
     * 获取Data1内容.
     * 
     * @return mData1
     */
    public final String getData1() {
        return mData1;
    }

    /**
     * 返回Data2内容.
     * 
     * @return mData2
     */
    public final String getData2() {
        return mData2;
    }

    /**
     * 返回Data3内容.
     * 
     * @return mData3
     */
    public final String getData3() {
        return mData3;
    }

    /**
     * 返回Data4内容.
     * 
     * @return mData4
     */
    public final String getData4() {
        return mData4;
    }

    /**
     * 获取mUploadSameNameFile内容.
     * 
     * @return mUploadSameNameFile
     */
    public final String getUploadSameNameFile() {
        return mUploadSameNameFile;
    }

    /**
     * 获取mDate内容.
     * 
     * @return mDate
     */
    public final String getmDate() {
        return mDate;
    }

    /**
     * 获取mLocalPath内容.
     * 
     * @return mLocalPath
     */
    public final String getmLocalPath() {
        return mLocalPath;
    }

    /**
     * 获取已传输字节数
     * 
     * @return mOffset 已传输字节数
     */
    public final long getmOffset() {
        return mOffset;
    }

    /**
     * 获取TaskListener.
     * 
     * @return mFileTaskListener
     */
    public final BaiduPCSFileTaskListener getFileTaskListener() {
        return mFileTaskListener;
    }

    /**
     * 获取远程路径
     * 
     * @return mRemotePath
     */
    public final String getmRemotePath() {
        return mRemotePath;
    }

    /**
     * 获取文件大小
     * 
     * @return mSize 文件大小
     */
    public final long getmSize() {
        return mSize;
    }

    /**
     * 获取任务id
     * 
     * @return mTaskId 任务id
     */
    public final long getmTaskId() {
        return mTaskId;
    }

    /**
     * 获取任务类型
     * 
     * @return mType 上传 或者 下载任务
     */
    public final int getmType() {
        return mType;
    }

    /**
     * 取得任务信息数
     * 
     * @return 0 表示没有错误, 1表示文件不存在 2表示云端空间不足 3表示本地空间不足
     */
    public int getExtraInfoNum() {
        return mExtraInfoNum;
    }

    public void setExtraInfoNum(int errNum) {
        mExtraInfoNum = errNum;
    }

    @Override
    public String getAccessToken() {
        // The token is taken from the shared BaiduPCSCommon instance on every call, not stored per
        // task.
        return BaiduPCSCommon.getInstance().getAccessToken();
    }

    /**
     * 设置当前状态码
     * 
     * @param mCurrentState
     */
    public final void setCurrentState(int mCurrentState) {
        this.mCurrentState = mCurrentState;
    }

    /**
     * 设置Data1
     * 
     * @param mData1
     */
    public final void setData1(String mData1) {
        this.mData1 = mData1;
    }

    /**
     * 设置Data2
     * 
     * @param mData2
     */
    public final void setData2(String mData2) {
        this.mData2 = mData2;
    }

    /**
     * 设置Data3
     * 
     * @param mData3
     */
    public final void setData3(String mData3) {
        this.mData3 = mData3;
    }

    /**
     * 设置Data4
     * 
     * @param mData4 
     */
    public final void setData4(String mData4) {
        this.mData4 = mData4;
    }

    /**
     * 设置日期
     * 
     * @param mDate 
     */
    public final void setmDate(String mDate) {
        this.mDate = mDate;
    }

    /**
     * 设置本地路径
     * 
     * @param mLocalPath 
     */
    public final void setmLocalPath(String mLocalPath) {
        this.mLocalPath = mLocalPath;
    }

    public final void setmOffset(long mOffset) {
        this.mOffset = mOffset;
    }

    public final void setFileTaskListener(BaiduPCSFileTaskListener fileTaskListener) {
        this.mFileTaskListener = fileTaskListener;
    }

    public final void setmRemotePath(String mRemotePath) {
        this.mRemotePath = mRemotePath;
    }

    public final void setmSize(long mSize) {
        this.mSize = mSize;
    }

    public final void setmTaskId(long mTaskId) {
        this.mTaskId = mTaskId;
    }

    public final void setmType(int mType) {
        this.mType = mType;
    }

    public void run() {
    }

    public boolean taskRunning() {
        // Only the transfer state counts as running; the request, pause and failure states do not.
        return mCurrentState == STATE_TASK_TRANSACTION;
    }

    public boolean taskNeedRun() {
        return mCurrentState == STATE_TASK_PENDING;
    }

    boolean isRunningOrWaiting() {
        if (mRunningOrWaitingTasks.get() >= 1) {
            BaiduPCSLog.i(TAG, "task already waiting,cancel startTask");
            return true;
        }
        return false;
    }

    /**
     * 该方法用来更新任务进度，并通知。 上报间隔不小于最小间隔,
     * 当前时间未超过上一次更新的时间+时间间隔则不通知。
     * 并更新上一次进度更新的时间
     * 
     * @param updateTime 上次进度通知时间
     * @param offset 已传输字节数
     * @param size 总字节数
     * @return long 最后一次进度通知时间，若经过时间间隔没有通知值，返回updateTime. 
     */
    long notifyProgressWithInterval(long updateTime, long offset, long size) {
        // With no listener the time is returned unchanged, so the caller's timer never advances.
        if (mFileTaskListener == null)
            return updateTime;

        // 设置内部更新频率
        long interval = Math.max(mFileTaskListener.progressInterval(), MINIMAL_INTERNAL);

        long now = System.currentTimeMillis();
        // The strict comparison means that, with a 1000 ms interval and a last report at time t,
        // the next report fires only after t+1000. An updateTime of 0 makes the first call report
        // at once.
        if (now - updateTime > interval) {
            BaiduPCSLog.i(TAG, " -----onProgress------" + offset + " " + size);

            // Clamping changes only the reported value: offset 120 with size 100 reports 100/100.
            if (offset > size) {
                BaiduPCSLog.e(TAG, "任务当前完成大小大于总大小");
                offset = size;
            }

            mFileTaskListener.onProgress(this, offset, size);
            updateTime = now;
        }
        return updateTime;
    }

    /**
     * 通知更新进度.
     * 
     * @param offset 已传输字节数
     * @param size 总字节数
     */
    void notifyProgress(long offset, long size) {
        // Unlike notifyProgressWithInterval, this reports on every call, with no throttling.
        if (mFileTaskListener != null) {
            long progress = offset;
            if (progress > size) {
                BaiduPCSLog.e(TAG, "任务当前完成大小大于总大小");
                progress = size;
            }
            mFileTaskListener.onProgress(this, progress, size);
        } else {
            BaiduPCSLog.e(TAG, "fileTaskListener is null");
        }
    }

    void notifyStatus(int statusCode, String description) {
        if (mFileTaskListener != null) {

            /**
             * 任务已完成时, 状态码置为0
             */
            if (getCurrentState() == STATE_TASK_DONE) {
                BaiduPCSLog.i(TAG, "task end");
                statusCode = 0;
            }

            mFileTaskListener.onStatus(this, statusCode, description);
        } else {
            BaiduPCSLog.e(TAG, "fileTaskListener is null");
        }
    }

    /**
     * 从数据库删除任务.
     */
    protected void removeTask() {
        BaiduPCSTaskDBManager.deleteTask(mContext, mTaskId);
    }

    /**
     * 暂停任务,通知handler数据库
     * 
     */
    protected void pause() {
        BaiduPCSLog.i(TAG, "pause---");
        // The state is recorded first, then the flag that sendHttpRequest's loop reads, then the
        // request is aborted so that a blocked execute returns.
        setTaskState(STATE_TASK_TRANSACTION_PAUSE);    //传输暂停

        synchronized (mPauseLock) {
            mIsPause = true;
        }

        abortRequest();
    }

    protected void pauseWithNoRequestAbort() {
        BaiduPCSLog.i(TAG, "pauseWithNoRequestAbort---");
        // Same as pause, except that a request in flight keeps running; only the retry loop's next
        // flag check stops further attempts.
        setTaskState(STATE_TASK_TRANSACTION_PAUSE);

        synchronized (mPauseLock) {
            mIsPause = true;
        }
    }

    /**
     * 开始任务,通知handler数据库
     * 
     */
    protected void start() {

        // The counter rises on each start call, so two starts leave it at 2.
        mRunningOrWaitingTasks.getAndIncrement();
        setTaskState(STATE_TASK_PENDING); // 开始任务

        synchronized (mPauseLock) {
            mIsPause = false;
        }
    }

    /**
     * 删除任务并暂停.
     */
    protected void remove() {
        // Pausing first aborts any request and writes the pause state before the row is deleted.
        pause(); // 暂停任务

        removeTask(); // 删除任务，不删除文件不用处理
    }

    // 中止
    private void abortRequest() {
        // This check is made without the lock; the thread checks again under mRequestLock because
        // the field may be cleared in between.
        if (mRequest == null) {
            return;
        }

        // The abort runs on its own thread, so the caller of pause does not wait on it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (mRequestLock) {
                    try {
                        if (mRequest != null) {
                            mRequest.abort();
                            mRequest = null;
                        }
                    } catch (Exception e) {
                        BaiduPCSLog.i(TAG, "pause--------request abort failed : " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * 通知更新状态,并写入数据库.
     * 
     * @param currentState
     */
    protected void setTaskState(int currentState) {
        // Only the field write is locked; the database call below reads mCurrentState again
        // outside the lock.
        synchronized (mStateLock) {
            mCurrentState = currentState;
        }
        
        /**
         * 只在app没有关闭的情况下来更新状态.
         * */
        if (mFileClientClosed) {
            return;
        }
        BaiduPCSTaskDBManager.updateTaskState(mContext, mTaskId, mCurrentState, mExtraInfoNum);
    }

    /**
     * 通知更新字节偏移
     * 
     * @param offset
     */
    protected void setCurrentOffset(long offset) {
        // Memory is always updated, so the in-memory offset stays authoritative while database
        // writes are off.
        this.mOffset = offset;

        /**
         * 只在app没有关闭的情况下来更新offset.
         * 此时, 需要以内存中的offset为准.
         * */
        if (mFileClientClosed) {
            return;
        }
        BaiduPCSTaskDBManager.updateTaskOffset(mContext, mTaskId, offset);
    }

    /**
     * 设置文件大小
     * 
     * @param size
     */
    protected void setFileSize(long size) {
        // Memory is always updated, as with the offset, even when the database write is skipped.
        this.mSize = size;

        /**
         * 只在app没有关闭的情况下来更新文件大小.
         * 此时, 需要以内存中的文件大小为准.
         * */
        if (mFileClientClosed) {
            return;
        }
        BaiduPCSTaskDBManager.updateTaskSize(mContext, mTaskId, size);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        // Paths are left out; both data fields are shown, but only the first two of the four.
        buffer.append("------- taskid:" + mTaskId).append(" filename:" + mFileName).append(" type:" + mType)
                .append(" state:" + mCurrentState).append(" size:" + mSize).append(" offset:" + mOffset)
                .append(" data1：" + mData1).append(" data2：" + mData2).append("------------");

        return buffer.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        BaiduPCSFileTransferTask dtask = (BaiduPCSFileTransferTask) o;

        // Equal when task ids match; otherwise the result comes from the superclass equals.
        return dtask.mTaskId == mTaskId ? true : super.equals(o);
    }

    HttpClient makeHttpClient() {
        HttpClient client = HttpClientFactory.makeHttpClient();
        // Browser-compatible cookie handling, the same setup sendHttpRequest applies to a client
        // it makes itself.
        HttpClientParams.setCookiePolicy(client.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
        return client;
    }

    /**
     * 发送HTTP请求, 失败时重试, 任务暂停时停止重试.
     * 
     * @return 请求结果
     */
    PCSRawHTTPResponse sendHttpRequest(HttpRequestBase request, HttpClient client) {

        // For a null request or client, this empty response comes back with no message set.
        PCSRawHTTPResponse response = new PCSRawHTTPResponse();

        if (request == null) {
            return response;
        }

        if (client == null) {
            client = HttpClientFactory.makeHttpClient();
            HttpClientParams.setCookiePolicy(client.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
        }

        if (client == null) {
            return response;
        }

        // The loop ends when a response arrives, after Max_Retries attempts, or once the volatile
        // pause flag is seen before an attempt.
        for (int i = 0; response.response == null && i < Max_Retries && !mIsPause; i++) {
            try {
                response.response = client.execute(request);
            } catch (NullPointerException e) {
                response.message = e.getMessage();
            } catch (ClientProtocolException e) {
                response.message = e.getMessage();
            } catch (IOException e) {
                response.message = e.getMessage();
            }

            if (response.response == null) {
                // 检测是否暂停, 如果暂停就返回.
                if (mIsPause) {
                    return response;
                }

                try {
                    // The wait grows linearly, 1 s after the first failure, 2 s after the second
                    // and so on, and it also happens after the last failed attempt.
                    Thread.sleep((i + 1) * 1000);
                } catch (InterruptedException e) {
                    // Catching the interrupt clears the thread's interrupted status; its message
                    // replaces the last request error, and the loop goes on.
                    response.message = e.getMessage();
                }
            }
        }

        // On failure, response.response is null and message holds the text of the last exception
        // caught.
        return response;
    }
}
