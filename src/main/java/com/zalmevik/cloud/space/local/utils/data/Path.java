/*
 * Wraps a path string and gives it back unchanged from toString, with no parsing or checks.
 */
package com.zalmevik.cloud.space.local.utils.data;

/**
 * Identifies a media item or set, such as "/local/image/12".
 */
public class Path {
    private final String mPath;

    public Path(String path) {
        mPath = path;
    }

    @Override
    public String toString() {
        return mPath;
    }
}
