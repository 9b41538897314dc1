/*
 * Receives a listed folder's content, or its path with a numeric error code.
 */
package com.zalmevik.cloud.space.server.cloudop;

import com.zalmevik.cloud.space.server.domain.CloudFolderContent;

public interface RetrieveFolderContentOpListener {
	public void onFolderContentSuccess(String folderId, CloudFolderContent content);
	public void onFolderContentFail(String folderId, int errno);
}
