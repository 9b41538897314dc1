/*
 * Current selection: the chosen entries, their file and folder counts, and the folder they came
 * from.
 */
package com.zalmevik.cloud.space.server.domain;

import java.util.List;

public interface CloudFileMultiSelectionInfo {
	
	List<CloudFile> getFiles();

	int getFileCount();

	int getFolderCount();

	String getSrcFolderId();
}
