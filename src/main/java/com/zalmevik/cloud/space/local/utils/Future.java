/*
 * A caller can check a pool job with isDone or take its result with get.
 */
package com.zalmevik.cloud.space.local.utils;

/**
 * The result of a job run on the ThreadPool.
 */
public interface Future<T> {
    public boolean isDone();

    public T get();
}
