/*
 * Summarizes a selection: file and folder counts, chosen entries, source folder id.
 */
package com.zalmevik.cloud.domain;

import java.util.List;

public interface CloudFileMultiSelectionInfo {
    int getFileCount();
    int getFolderCount();
    List<CloudFile> getFiles();
    String getSrcFolderId();
}
