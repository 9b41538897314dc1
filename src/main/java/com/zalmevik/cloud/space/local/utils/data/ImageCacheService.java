/*
 * Names the cache folder inside the app's cache directory. The constructor does not create the
 * folder on disk.
 */
package com.zalmevik.cloud.space.local.utils.data;

import android.content.Context;

import java.io.File;

/**
 * The gallery's on-disk cache of decoded images, a folder in the app's cache.
 */
public class ImageCacheService {
    private final File mCacheDir;

    public ImageCacheService(Context context) {
        mCacheDir = new File(context.getCacheDir(), "imgcache");
    }
}
