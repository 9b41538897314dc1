/*
 * Contents of one folder, given as a list of CloudFile entries.
 */
package com.zalmevik.cloud.space.server.domain;

import java.util.List;

public interface CloudFolderContent {

	List<CloudFile> getFiles();
}
