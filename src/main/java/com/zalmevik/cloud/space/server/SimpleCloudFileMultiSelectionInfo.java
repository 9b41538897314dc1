/*
 * Records the entries checked in a multi-selection of one source folder and keeps running file and
 * folder counts beside the list. Each add or remove changes exactly one counter, chosen by isFile.
 */
package com.zalmevik.cloud.space.server;

import com.zalmevik.cloud.space.server.domain.CloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFileMultiSelectionInfo;

import java.util.ArrayList;
import java.util.List;

public class SimpleCloudFileMultiSelectionInfo implements
        CloudFileMultiSelectionInfo
{
    int folderCount;
    int fileCount;
    List<CloudFile> content;
    /**
     * Set by the multi-choice mode to the full path of the folder being browsed.
     */
    String srcFolderId;

    public SimpleCloudFileMultiSelectionInfo(String srcFolderId)
    {
        folderCount = 0;
        fileCount = 0;
        content = new ArrayList<CloudFile>();
        this.srcFolderId = srcFolderId;
    }

    public void addItem(CloudFile file)
    {
        content.add(file);

        if (file.isFile())
        {
            fileCount++;
        }
        else
        {
            folderCount++;
        }
    }

    public void removeItem(CloudFile file)
    {
        content.remove(file);

        if (file.isFile())
        {
            fileCount--;
        }
        else
        {
            folderCount--;
        }
    }

    @Override
    public List<CloudFile> getFiles()
    {
        // Returns the live list, so callers see later additions and removals.
        return content;
    }

    @Override
    public String getSrcFolderId()
    {
        return srcFolderId;
    }

	@Override
	public int getFolderCount() {
		
		return folderCount;
	}

	@Override
	public int getFileCount() {
		
		return fileCount;
	}
}
