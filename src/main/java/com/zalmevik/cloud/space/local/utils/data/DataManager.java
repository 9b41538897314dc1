/*
 * Fills a table from gallery path prefixes to the phone's external image and video content Uris on
 * the first call to initializeSourceMap. Later calls find the table already filled and return.
 */
package com.zalmevik.cloud.space.local.utils.data;

import android.net.Uri;
import android.provider.MediaStore;

import com.zalmevik.cloud.space.local.app.LocalGalleryApp;

import java.util.HashMap;

/**
 * Maps the gallery's path prefixes to the phone's media sources.
 */
public class DataManager {
    private final LocalGalleryApp mApplication;
    private final HashMap<String, Uri> mSourceMap = new HashMap<String, Uri>();

    public DataManager(LocalGalleryApp application) {
        mApplication = application;
    }

    /**
     * Synchronized, so two threads calling at once cannot both fill the map. A non-empty map shows
     * it has already run.
     */
    public synchronized void initializeSourceMap() {
        if (!mSourceMap.isEmpty()) return;
        mSourceMap.put("image", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mSourceMap.put("video", MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }
}
