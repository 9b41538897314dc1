/*
 * Keeps a registry of file transfer tasks, a synchronized list plus a map keyed by task id, and
 * runs download and upload tasks on two separate fixed-size thread pools. init() must run first:
 * it creates the lock object and both executors, and until then, or after destroy() nulls the
 * lock, the registry methods do nothing. addTask only registers a task; startTask marks it started
 * and submits it to the pool matching its class. pauseTask and removeTask look a task up by id and
 * call the task's own methods. isTaskExistInProcessor checks unfinished listed tasks first and
 * falls back to a database lookup.
 */
package com.baidu.pcs;

import com.baidu.pcs.file.BaiduPCSFileDBHandler;
import com.baidu.pcs.file.BaiduPCSFileTaskProcessorInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * Task processor.
 * 
 */
public class BaiduPCSThreadPoolFileTaskProcessor implements BaiduPCSFileTaskProcessorInterface {

    private static final String TAG = "ThreadPoolFileTaskProcessor";
    /**
     * init() replaces both queues with new unbounded queues before building the pools, so these
     * initial instances are never handed to an executor.
     */
    private BlockingQueue<Runnable> sDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();
    private BlockingQueue<Runnable> sUploadWorkQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * One static factory serves both pools of every processor instance, so the number in thread
     * names comes from a single counter starting at 1 and shared by all of them.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            BaiduPCSLog.i(TAG, "----------AsyncTask -----------------");
            return new Thread(r, "AsyncTask -----------------" + mCount.getAndIncrement());
        }
        
    };

    // 任务列表
    private final List<BaiduPCSFileTransferTask> mTaskList;
    /**
     * Holds the same tasks as mTaskList, keyed by id; addTask and removeTask update both inside
     * the lock so lookups by id and scans of the list agree.
     */
    private final Map<Long, BaiduPCSFileTransferTask> mIdToFileTaskMap;
    /**
     * Serves both as the monitor for the registry and as the "initialized" flag: it is null before
     * init() and after destroy(), and every method tests it before touching the registry.
     */
    private Object mTaskListLock; 
    
    /**
     * Used as both core and maximum size of the upload pool, so the pool never grows or shrinks.
     */
    private int mUploadThreadCount = 1;
    private int mDownloadThreadCount = 1;
    private ThreadPoolExecutor mDownloadExecutor = null;
    private ThreadPoolExecutor mUploadExecutor = null;
    
    /**
     * 构造函数
     * @param uploadThreadCount  : 可以并发进行上传的任务数量
     * @param downloadThreadCount: 可以并发进行下载的任务次数
     */
    public BaiduPCSThreadPoolFileTaskProcessor(int uploadThreadCount, int downloadThreadCount) {
        // The counts are not checked here; a zero or negative value makes the ThreadPoolExecutor
        // constructor in init() throw IllegalArgumentException.
        mUploadThreadCount = uploadThreadCount;
        mDownloadThreadCount = downloadThreadCount;
        
        // Each add, remove and iteration inside this class happens under mTaskListLock, so the
        // list's own synchronization is not what keeps multi-step operations consistent.
        mTaskList = Collections.synchronizedList(new ArrayList<BaiduPCSFileTransferTask>());
        mIdToFileTaskMap = new ConcurrentHashMap<Long, BaiduPCSFileTransferTask>();       
    }
    
    /**
     * 比对pause操作是否与task类型相匹配.
     * 
     * @param pauseTaskType 需要pause的任务类型
     */
    private boolean matchPauseTaskType(BaiduPCSActionInfo.PauseTaskType pauseTaskType, BaiduPCSFileTransferTask task) {
        // ALL matches every task; DOWNLOAD and UPLOAD match by the task's class. For example,
        // UPLOAD with a download task gives false.
        return ((pauseTaskType == BaiduPCSActionInfo.PauseTaskType.DOWNLOAD && task instanceof BaiduPCSFileDownloadTask)
                || (pauseTaskType == BaiduPCSActionInfo.PauseTaskType.UPLOAD && task instanceof BaiduPCSFileUploadTask) || (pauseTaskType == BaiduPCSActionInfo.PauseTaskType.ALL));
    }
    
    @Override
    public long addTask(BaiduPCSFileTransferTask task) {
        // A null task yields -1. Before init() a non-null task is not registered, but its id is
        // still returned.
        long taskid = -1;
        if (task != null) {
            taskid = task.getmTaskId();
            if (mTaskListLock != null) {
                synchronized (mTaskListLock) {
                    // contains() relies on the task's equals while the map check uses only the id,
                    // so they can disagree: a second, unequal task carrying an already-registered
                    // id is appended to the list while the map keeps pointing at the first one.
                    if (!mTaskList.contains(task)) {
                        mTaskList.add(task);
                    } else {
                        BaiduPCSLog.e(TAG, "task has exist in mTaskList, taskid=" + taskid);
                    }
                    if (!mIdToFileTaskMap.containsKey(taskid)) {
                        mIdToFileTaskMap.put(taskid, task);
                    } else {
                        BaiduPCSLog.e(TAG, "task has exist in mIdToFileTaskMap, taskid=" + taskid);
                    }
                }
            }
        }
        return taskid;
    }

    @Override
    public void destroy() {

        // Registries are cleared first; shutdownNow then interrupts running workers and discards
        // queued transfers without running them.
        if (mTaskListLock != null) {
            synchronized (mTaskListLock) {
                mTaskList.clear();
                mIdToFileTaskMap.clear();
            }
        }
        if (null != mDownloadExecutor) {
            mDownloadExecutor.shutdownNow();
            mDownloadExecutor = null;
        }
        if (null != mUploadExecutor) {
            mUploadExecutor.shutdownNow();
            mUploadExecutor = null;
        }
        // With the lock gone, later calls behave as before init(), and init() can rebuild the
        // executors.
        mTaskListLock = null;
    }

    @Override
    public List<BaiduPCSFileTransferTask> getFileTaskList() {
        List<BaiduPCSFileTransferTask> list = null;
        if (mTaskListLock != null) {
            synchronized (mTaskListLock) {
                // The result is a read-only view, not a copy: later adds and removes show through,
                // and callers iterate it outside the lock. Returns null before init().
                list = Collections.unmodifiableList(mTaskList);
            }
        }
        return list;
    }

    @Override
    public BaiduPCSFileTransferTask getTask(long taskid) {
        BaiduPCSFileTransferTask task = null;
        if (mTaskListLock != null) {
            synchronized (mTaskListLock) {
                task = mIdToFileTaskMap.get(taskid);
            }
        }
        return task;
    }

    @Override
    public void init() {
        mTaskListLock = new Object();
        // Order matters: the queues must exist before the executors that take them are built.
        sDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();
        sUploadWorkQueue = new LinkedBlockingQueue<Runnable>(); 
        mDownloadExecutor = new ThreadPoolExecutor(mDownloadThreadCount, mDownloadThreadCount,
                0L, TimeUnit.MILLISECONDS, sDownloadWorkQueue, sThreadFactory);
        mUploadExecutor = new ThreadPoolExecutor(mUploadThreadCount, mUploadThreadCount,
                0L, TimeUnit.MILLISECONDS, sUploadWorkQueue, sThreadFactory);
        // Each pool receives twice its thread count of no-op runnables. With core equal to
        // maximum, the first n submissions each start a core thread and the rest wait in the
        // queue, so with n = 2 four runnables start two threads and queue two, leaving every
        // worker alive before real tasks arrive.
        Runnable empty = new Runnable() {
            @Override
            public void run() {
                BaiduPCSLog.i(TAG, "----empty runnable------");
            }
        };
        int startRunnableCount = mDownloadThreadCount * 2;
        for (int i = 0; i < startRunnableCount; i++) {
            mDownloadExecutor.execute(empty);
        }
        startRunnableCount = mUploadThreadCount * 2;
        for (int i = 0; i < startRunnableCount; i++) {
            mUploadExecutor.execute(empty);
        }        
    }

    @Override
    public boolean isTaskExistInProcessor(BaiduPCSFileTransferTask task) {
        // Before init() the list scan is skipped entirely.
        if (mTaskListLock != null) {
            synchronized (mTaskListLock) {
                if (null != mTaskList) {
                    int type = task.getmType();
                    String localpath = task.getmLocalPath();
                    String remotepath = task.getmRemotePath();
                    // scan mTaskList
                    for (BaiduPCSFileTransferTask t : mTaskList) {
                        // Finished tasks are ignored, so a completed transfer to the same path
                        // does not count as a duplicate.
                        if (t == null || t.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_DONE) {
                            continue;
                        }
                        // Only the queried task's type is examined. An upload matches any
                        // unfinished listed task with the same remote path, and a download matches
                        // any with the same local path, whatever that listed task's own type.
                        // Other types never match in the list.
                        switch (type) {
                            case BaiduPCSFileTransferTask.TYPE_TASK_UPLOAD: {
                                // same remote path
                                String simplfiedRemotePath = t.getmRemotePath();
                                if (simplfiedRemotePath.equals(remotepath)) {
                                    BaiduPCSLog.i(TAG, remotepath + " has already exist");
                                    return true;
                                }
                            }                            
                            break;
                            case BaiduPCSFileTransferTask.TYPE_TASK_DOWNLOAD: {
                                // same local path
                                String localFilePath = t.getmLocalPath();
                                if (localFilePath.equals(localpath)) {
                                    BaiduPCSLog.i(TAG, localpath + " has already exist");
                                    return true;
                                }
                            }                          
                            break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // scan mdb
        BaiduPCSFileDBHandler fileDBHandler = BaiduPCSFileDBHandler.getInstance();
        // Reached only when no listed task matched. Before init() and after destroy() no task is
        // listed, so the database alone answers.
        boolean exist = fileDBHandler.checkExistTask(BaiduPCSCommon.getInstance().getContext(), task);
        return exist;
    }
    
    @Override
    public void pauseAllTasks(BaiduPCSActionInfo.PauseTaskType pauseTaskType) {
        BaiduPCSLog.i(TAG, "pauseAllTasks--------begin----pauseTaskType=" + pauseTaskType.toString());
        // The snapshot is taken under the lock so that the pause calls below, which call into the
        // tasks, run outside it.
        List<BaiduPCSFileTransferTask> tempList = new ArrayList<BaiduPCSFileTransferTask>();    
        if (mTaskListLock != null) {
            synchronized (mTaskListLock) {
                for (BaiduPCSFileTransferTask task : mTaskList) {
                    tempList.add(task);
                }
            }
        }
        
        List<BaiduPCSFileTransferTask> runningTasks = new ArrayList<BaiduPCSFileTransferTask>();        
        for (BaiduPCSFileTransferTask task : tempList) {
            if (task == null) {
                BaiduPCSLog.i(TAG, "task null");
                continue;
            }
            
            if (this.matchPauseTaskType(pauseTaskType, task)) {
                int state = task.getCurrentState();
                // Tasks in any state not named here are paused right away in this first pass;
                // tasks mid-transfer are collected and paused only afterwards.
                if (state == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION) {
                    runningTasks.add(task);
                } else if (state == BaiduPCSFileTransferTask.STATE_TASK_DONE
                        || state == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_FAILED
                        || state == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_PAUSE) {
                    continue;
                } else {
                    pauseTask(task.getmTaskId());
                }
            }
        }
        //loop again for waitting
        for (BaiduPCSFileTransferTask task : runningTasks) {
            if (task == null) {
                BaiduPCSLog.i(TAG, "task null");
                continue;
            }
            // The state is read again because a running task may have finished, failed or paused
            // since the first pass.
            int state = task.getCurrentState();
            if (state == BaiduPCSFileTransferTask.STATE_TASK_DONE
                    || state == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_FAILED
                    || state == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_PAUSE) {
                continue;
            } else {   
                pauseTask(task.getmTaskId());
            }
        }
        BaiduPCSLog.i(TAG, "pauseAllTasks----end--------");
    }

    @Override
    public void pauseTask(long taskid) {
        BaiduPCSLog.i(TAG, "pauseTask--------begin----");
        // An unknown id, or any call before init(), only logs.
        BaiduPCSFileTransferTask task = getTask(taskid);
        if (task != null) {
            task.pause();    
        } else {
            BaiduPCSLog.i(TAG, "task null");
        }
        BaiduPCSLog.i(TAG, "pauseTask----end--------");
    }

    @Override
    public void removeTask(long taskid) {
        BaiduPCSLog.i(TAG, "removeTask--------start----");
        BaiduPCSFileTransferTask task = getTask(taskid);
        if (task != null) {
            // The task is told to remove itself before it is unregistered. An unknown id leaves
            // both registries unchanged.
            task.remove();
        } else {
            BaiduPCSLog.i(TAG, "task null");
        }
        if (mTaskListLock != null) {
            synchronized (mTaskListLock) {
                if (task != null) {
                    mTaskList.remove(task);
                    mIdToFileTaskMap.remove(taskid);
                }
            }
        }
        BaiduPCSLog.i(TAG, "removeTask--------end----");
    }

    @Override
    public void start() {

        if (mTaskListLock != null) {
            synchronized (mTaskListLock) {
                // startTask re-enters mTaskListLock through getTask; this works because Java
                // monitors are reentrant on the same thread.
                for (BaiduPCSFileTransferTask task : mTaskList) {
                    if (task.taskNeedRun()) {
                        startTask(task.getmTaskId());    
                    }                     
                }
            }
        }
    }

    @Override
    public void startTask(long taskid) {
        BaiduPCSLog.i(TAG, "startTask--------start----");
        BaiduPCSFileTransferTask task = getTask(taskid);
        if (task != null) {
            // A task that is already running or waiting is not resubmitted; instead status code
            // 39006 and a message are sent to the task.
            if (task.isRunningOrWaiting()) {
                task.notifyStatus(39006, "task not finished,cancel startTask");
                return;
            }
            // The task's state is changed before submission, so a worker thread never picks up a
            // task that start() has not yet run on.
            task.start();
            
            // A task that is neither a download nor an upload task is started but never submitted
            // to a pool.
            if (task instanceof BaiduPCSFileDownloadTask) {
                mDownloadExecutor.execute(task);
            } else if (task instanceof BaiduPCSFileUploadTask) {
                mUploadExecutor.execute(task);
            }
        } else {
            BaiduPCSLog.i(TAG, "task null");
        }
        BaiduPCSLog.i(TAG, "startTask--------end----");
    }

    @Override
    public void stop() {
        
        if (mTaskListLock != null) {
            synchronized (mTaskListLock) {
                for (BaiduPCSFileTransferTask task : mTaskList) {
                    // pause all running task
                    if (task.taskRunning()) {
                        task.pause();
                    }
                }
            }
        }
    }
}
