/*
 * Lets gallery code reach the shared data manager, thread pool, image cache and context through
 * one object, which makes each of them and hands them out.
 */
package com.zalmevik.cloud.space.local.app;

import android.content.Context;

import com.zalmevik.cloud.space.local.utils.ThreadPool;
import com.zalmevik.cloud.space.local.utils.data.DataManager;
import com.zalmevik.cloud.space.local.utils.data.ImageCacheService;

/**
 * The services the application object hands to the local gallery: its data manager, thread pool,
 * image cache and Android context.
 */
public interface LocalGalleryApp {
    public DataManager getDataManager();

    public ThreadPool getThreadPool();

    public Context getAndroidContext();

    public ImageCacheService getImageCacheService();
}
