/*
 * Callback told when the content it watches has become dirty.
 */
package com.zalmevik.cloud.space.local.utils.data;

public interface ContentListener {
    public void onContentDirty();
}
