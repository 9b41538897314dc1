/*
 * Operations on the set of transfer tasks a processor runs: single tasks are found, started,
 * paused and removed by id, all tasks are paused with one PauseTaskType, and the processor itself
 * is inited, started, stopped and destroyed.
 */
package com.baidu.pcs.file;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSFileTransferTask;

import java.util.List;

/**
 * Runs the transfer tasks of the transfer manager.
 */
public interface BaiduPCSFileTaskProcessorInterface {

    /**
     * initTasksFromDB passes each stored task here.
     */
    long addTask(BaiduPCSFileTransferTask task);

    void destroy();

    List<BaiduPCSFileTransferTask> getFileTaskList();

    BaiduPCSFileTransferTask getTask(long taskid);

    void init();

    boolean isTaskExistInProcessor(BaiduPCSFileTransferTask task);

    void pauseAllTasks(BaiduPCSActionInfo.PauseTaskType pauseTaskType);

    void pauseTask(long taskid);

    void removeTask(long taskid);

    void start();

    void startTask(long taskid);

    void stop();
}
