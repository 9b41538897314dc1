/*
 * Supplies the bitmap for each list row. In picture or video folders it also asks the model to
 * fetch thumbnails ahead of the row being drawn. requestCursor marks the first position not yet
 * requested. Each getPreview call advances it to eight rows past the visited position, capped at
 * the model count, and onNewFolderContent resets it to zero. A row shows the generic type icon
 * until its thumbnail file can be decoded.
 */
package com.zalmevik.cloud.space.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.domain.CloudFile;

class CloudFilePreviewManager
{
    private CloudFileManager manager;
    private CloudFileModel model;
    /**
     * Only moves forward, so scrolling back up requests nothing already asked for.
     */
    private int requestCursor;
    private static final int PRE_FETCHED_ITEM_COUNT = 8;
    
    public CloudFilePreviewManager(CloudFileManager manager, CloudFileModel model)
    {
        this.manager = manager;
        this.model = model;
        requestCursor = 0;
    }
    
    public void onNewFolderContent()
    {
        Controller.instance().cancelMission(3, -1);
        requestCursor = 0;
    }
    
    public Bitmap getPreview(int position)
    {
        boolean isPictureOrVideoFolder = manager.isPictureFolder() || manager.isVideoFolder();
        if (!isPictureOrVideoFolder)
            return Util.getCloudFileIcon(manager, model.getFiles().get(position));
        else
        {
            handlePreviewBuffering(position);
            CloudFile file = model.getFiles().get(position);
            if (file.isFile())
            {
                String url = ((SimpleCloudFile) file).getThumbLocalUrl();
                // decodeFile returns null while the thumbnail file is missing or unreadable, which
                // falls through to the icon.
                Bitmap bitmap = BitmapFactory.decodeFile(url);
                if (bitmap != null)
                    return bitmap;
            }
            return Util.getCloudFileIcon(manager, model.getFiles().get(position));
        }
    }

    private void requestPreview(int pos)
    {
        CloudFile file = model.getFiles().get(pos);
        if (file.isFile())
            model.requestPreview(file);
    }
    
    private void handlePreviewBuffering(int visitedPos)
    {
        int targetPos = getPreFetchPos(visitedPos);
        // With 20 items, visiting row 0 requests rows 0 to 7; visiting row 3 next requests only
        // rows 8, 9 and 10.
        while (requestCursor < targetPos)
        {
            requestPreview(requestCursor++);
        }
    }
    
    private int getPreFetchPos(int visitedPos)
    {
        int targetPos = visitedPos + PRE_FETCHED_ITEM_COUNT;
        if (targetPos > model.getCount())
            targetPos = model.getCount();
        return targetPos;
    }  
}
