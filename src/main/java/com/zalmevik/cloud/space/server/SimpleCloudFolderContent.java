/*
 * Wraps the list of cloud entries for one folder listing. The no-argument constructor starts an
 * empty list that addContent appends to. The other constructor keeps the caller's list reference,
 * so both share it.
 */
package com.zalmevik.cloud.space.server;

import com.zalmevik.cloud.space.server.domain.CloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFolderContent;

import java.util.ArrayList;
import java.util.List;

public class SimpleCloudFolderContent implements CloudFolderContent
{

    List<CloudFile> content;

    public SimpleCloudFolderContent()
    {
        content = new ArrayList<CloudFile>();
    }

    public SimpleCloudFolderContent(List<CloudFile> content)
    {
        this.content = content;
    }

    public void addContent(CloudFile file)
    {
        content.add(file);
    }

    @Override
    public List<CloudFile> getFiles()
    {
        return content;
    }
}
