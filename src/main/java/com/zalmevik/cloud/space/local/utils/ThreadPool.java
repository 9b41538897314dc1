/*
 * Builds one executor whose threads come from PriorityThreadFactory, named thread-pool and running
 * at background priority, so gallery jobs give way to the UI.
 */
package com.zalmevik.cloud.space.local.utils;

import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The gallery's pool of background threads, made by PriorityThreadFactory at background priority.
 */
public class ThreadPool {
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    /**
     * Threads above the core count end after this long without work.
     */
    private static final int KEEP_ALIVE_TIME = 10; // seconds

    private final ThreadPoolExecutor mExecutor;

    public ThreadPool() {
        // Jobs wait in an unbounded queue, so submitting a job never blocks and is never refused.
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new PriorityThreadFactory("thread-pool", Process.THREAD_PRIORITY_BACKGROUND));
    }
}
