/*
 * Gives the list of cloud entries held in one folder.
 */
package com.zalmevik.cloud.domain;

import java.util.List;

public interface CloudFolderContent {
    List<CloudFile> getFiles();
}
