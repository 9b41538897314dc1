/*
 * Backs the cloud file browser list: it holds the entries of the folder on top of a folder stack,
 * sorted folders first and then by name, and draws them as list, grid or video rows depending on
 * the kind of folder the manager reports. Entering and leaving folders pushes or pops the stack
 * and requests the new listing through asynchronous cloud operations. Replies for a folder that is
 * no longer on top are dropped. Remove, paste, download, upload and share are started from worker
 * threads and report back to the UI thread through the handler via notifyResult. Per-item
 * listeners count pending operations and show a summary toast when the count reaches zero.
 * mSelectItemIndex is set by mkdir and paste and applied by the handler after the next getView.
 */
package com.zalmevik.cloud.space.server;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.controller.TaskManagerFr;
import com.zalmevik.cloud.space.server.cloudop.CloudOp;
import com.zalmevik.cloud.space.server.cloudop.FileDownloadOpListener;
import com.zalmevik.cloud.space.server.cloudop.FileRemoveOpListener;
import com.zalmevik.cloud.space.server.cloudop.FileUploadOpListener;
import com.zalmevik.cloud.space.server.cloudop.GetPreviewOpListener;
import com.zalmevik.cloud.space.server.cloudop.LoginListener;
import com.zalmevik.cloud.space.server.cloudop.MkDirOpListener;
import com.zalmevik.cloud.space.server.cloudop.OpDownload;
import com.zalmevik.cloud.space.server.cloudop.OpGetPreview;
import com.zalmevik.cloud.space.server.cloudop.OpMkDir;
import com.zalmevik.cloud.space.server.cloudop.OpPaste;
import com.zalmevik.cloud.space.server.cloudop.OpPasteParameter;
import com.zalmevik.cloud.space.server.cloudop.OpRefreshFolderContent;
import com.zalmevik.cloud.space.server.cloudop.OpRemove;
import com.zalmevik.cloud.space.server.cloudop.OpRename;
import com.zalmevik.cloud.space.server.cloudop.OpRetrieveFolderContent;
import com.zalmevik.cloud.space.server.cloudop.OpUpload;
import com.zalmevik.cloud.space.server.cloudop.PasteOpListener;
import com.zalmevik.cloud.space.server.cloudop.RefreshFolderContentOpListener;
import com.zalmevik.cloud.space.server.cloudop.RenameOpListener;
import com.zalmevik.cloud.space.server.cloudop.RetrieveFolderContentOpListener;
import com.zalmevik.cloud.space.server.domain.CloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFileMultiSelectionInfo;
import com.zalmevik.cloud.space.server.domain.CloudFolderContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class CloudFileModel extends BaseAdapter
{
    /**
     * Log tag shared by every log call in this adapter.
     */
    protected static final String TAG = "Cloud";

    /**
     * Message codes for the handler below. notifyResult puts one in Message.what and an extra int
     * in arg1, so each value must stay distinct for the switch to route it.
     */
    protected static final int PASTE_TASK_CREATE_FINISHED = 0;
    protected static final int DOWNLOAD_TASK_CREATE_FINISHED = 1;
    protected static final int REMOVE_TASK_CREATE_FINISHED = 2;
    protected static final int UPLOAD_TASK_CREATE_FINISHED = 3;
    protected static final int SHARE_TASK_CREATE_FINISHED = 4;
    protected static final int REQUEST_SET_SELECT_ITEM = 5;
    protected static final int THREAD_POST_SHOW_TOAST = 6;

    /**
     * Operation kinds handed to CloudOperationResult.createOpSummaryText to pick the toast
     * strings. Any other value falls through to the common success or summary texts.
     */
    protected static final int CLOUD_OP_TYPE_DELETE = 1;
    protected static final int CLOUD_OP_TYPE_MOVE = 2;
    protected static final int CLOUD_OP_TYPE_COPY = 3;

    /**
     * Folder stack depth at which creating folders is turned off. The root counts as one, so with
     * 3 the user can create folders in the root and in its direct subfolders, but not one level
     * deeper.
     */
    static final int MAX_FOLDER_DEPTH  = 3;

    /**
     * Host activity, used as the Context for views, toasts, dialogs and notifications, and as the
     * owner of the busy flag, clipboard and upload list.
     */
    private CloudFileManager fileManager;
    /**
     * Navigation path: the bottom is the root folder given to the constructor and the top is the
     * folder being shown.
     */
    private Stack<CloudFile> folderStack;
    private LayoutInflater inflater;
    /**
     * Entries of the current folder in display order. Adapter positions, preview lookups and
     * mSelectItemIndex all index into this list.
     */
    private List<CloudFile> files;
    private CloudFilePreviewManager previewManager;
    /**
     * Multi-selection set from outside through setSelectInfo. removeSelected, download and
     * shareSelected iterate its files.
     */
    private SimpleCloudFileMultiSelectionInfo selection;

    /**
     * Position the browser should select after the next redraw, or -1 when no selection is
     * pending.
     */
    private int mSelectItemIndex = -1;

    /**
     * Handler for messages posted from background threads to the UI thread.
     */
    private Handler handler = new Handler()
    {
        @Override
            public void handleMessage(Message msg)
        {
            // Runs on the thread that created the adapter, so UI work requested by worker threads
            // happens here.
            switch (msg.what)
            {
                case PASTE_TASK_CREATE_FINISHED:
                    break;
                // The download tasks are queued at this point, not finished. The busy flag is
                // cleared, the user is told, and a notification opens the download page of the
                // task manager.
                case DOWNLOAD_TASK_CREATE_FINISHED:
                    fileManager.setOpInProgress(false);
                    Util.showMessageToast(fileManager, R.string.msg_add_to_taskmgr);
                    sendNotification(TaskManagerFr.TASK_TYPE_DOWNLOAD);
                    break;
                // Same as for downloads, but the task manager opens on the upload page and the
                // browser activity closes once the uploads are queued.
                case UPLOAD_TASK_CREATE_FINISHED:
                    Log.w(TAG, "UPLOAD_TASK_CREATE_FINISHED");

                    fileManager.setOpInProgress(false);
                	Util.showMessageToast(fileManager, R.string.msg_add_to_taskmgr);
                	sendNotification(TaskManagerFr.TASK_TYPE_UPLOAD);
                	
                	fileManager.finish();
                    break;
                // Sharing needs only the busy flag cleared here. Any toast for it arrives as a
                // separate THREAD_POST_SHOW_TOAST message.
                case SHARE_TASK_CREATE_FINISHED:
                    fileManager.setOpInProgress(false);
                    break;
                case REQUEST_SET_SELECT_ITEM:
                    // The index is reset after use, so the many REQUEST_SET_SELECT_ITEM messages
                    // that later getView calls send change nothing.
                    if (mSelectItemIndex != -1) {
                        fileManager.getBrowser().setSelectItem(mSelectItemIndex);
                        mSelectItemIndex = -1;
                    }
                    break;
                case THREAD_POST_SHOW_TOAST:
                {
                    // arg1 carries a string resource id. A value of 0 or less means there is
                    // nothing to show.
                    int strid = msg.arg1;
                    if(strid > 0){
                    	Toast.makeText(fileManager, strid, Toast.LENGTH_SHORT).show();
                    }
                }
                    break;
                default:
                    // Any other code is logged as a warning and then passed to the base Handler.
                    Log.w(TAG, "unexpected msg id received: " + msg.what);
                    super.handleMessage(msg);
            }
        }
    };

    // folders come before files;
    // entries of the same kind are sorted by name
    private Comparator<CloudFile> fileComparator = new Comparator<CloudFile>()
    {
        @Override
            public int compare(CloudFile lhs, CloudFile rhs)
        {
            // Same reference gives 0, a folder before a file gives -1, a file before a folder
            // gives 1, and otherwise names are compared ignoring case. For example, folder "zeta"
            // against file "alpha" gives -1, so the folder sorts first whatever its name.
            return lhs == rhs ? 0 : (!lhs.isFile() && rhs.isFile()) ?
                -1 : (lhs.isFile() && !rhs.isFile()) ?
                1 : lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    /**
     * @fn public CloudFileModel(CloudFileManager fileManager, CloudFile rootFolder)
     *
     * @brief Constructor of CloudFileModel class
     *
     * @param fileManager
     * @param rootFolder
     */
    public CloudFileModel(CloudFileManager fileManager, CloudFile rootFolder)
    {
        // The root is pushed here, so the stack holds at least one folder until
        // returnToParentFolder pops the root.
        this.fileManager = fileManager;
        folderStack = new Stack<CloudFile>();
        folderStack.push(rootFolder);
        inflater = LayoutInflater.from(fileManager);
        files = new ArrayList<CloudFile>();
        previewManager = new CloudFilePreviewManager(fileManager, this);

        // Makes sure the local folder, the thumbnail folders and the thumbnail nomedia file exist
        // each time a model is built, before any preview or download is requested.
        Util.createLocalFolders();
        Util.createLocalThumbFolder();
        Util.createLocalThumbNomediaFile();
        Util.createLocalThumbPictureFolder();
        Util.createLocalThumbVideoFolder();
    }

    public int getCount() {
        // Adapter row count, taken straight from the current listing.
        return files.size();
    }

    public List<CloudFile> getFiles() {
        // Returns the live list rather than a copy. Changes a caller makes show up in the adapter
        // after notifyDataSetChanged.
        return files;
    }

    /**
     * @fn public boolean contains(String fileName)
     *
     * @brief Check whether the current folder holds an entry with the given name, ignoring case
     *
     * @param fileName
     *
     * @return
     */
    public boolean contains(String fileName) {
        // Linear scan of the current listing ignoring case, so "Photo.JPG" matches an existing
        // "photo.jpg". Used to detect a name clash before creating or renaming an entry.
        for (CloudFile file : files) {
            if (file.getName().equalsIgnoreCase(fileName))
                return true;
        }
        return false;
    }
    public CloudFile get(int position) {
        // ArrayList.get, so a position outside 0..getCount()-1 throws IndexOutOfBoundsException.
        return files.get(position);
    }

    public int getRequestSelectItemPosition() {
        // Returns -1 when no selection is pending.
        return mSelectItemIndex;
    }

    public void resetRequestSelectItemPosition() {
        mSelectItemIndex = -1;
    }

    /**
     * @fn public Object getItem(int position)
     *
     * @brief Get specified object item
     *
     * @param position
     *
     * @return
     */
    public Object getItem(int position) {
        // Same entry as get, typed as Object for the adapter contract.
        return files.get(position);
    }

    /**
     * @fn public long getItemId(int position)
     *
     * @brief Get item id
     *
     * @param position
     *
     * @return
     */
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across reloads or sorting.
        return position;
    }

    /**
     * @fn public View getView(int position, View oldView, ViewGroup parent)
     *
     * @brief Override BaseAdapter method to show the view.
     *
     * @param position
     * @param oldView
     * @param parent
     *
     * @return
     */
    public View getView(int position, View oldView, ViewGroup parent)
    {
        // ask the handler to apply a pending item selection, if any
        // Every getView posts this message. The handler applies a pending selection once and
        // resets it to -1, so the repeated messages after that do nothing.
        handler.sendEmptyMessage(REQUEST_SET_SELECT_ITEM);

        // The folder kind reported by the manager picks the row layout: grid cells for pictures,
        // video rows for videos, and plain list rows otherwise.
        View item;
        if (fileManager.isPictureFolder()) {
            item = getPictureItemView(position, oldView);
        } else if (fileManager.isVideoFolder()) {
            item = getVideoItemView(position, oldView);
        } else {
            item = getListItemView(position, oldView);
        }
        return item;
    }

    private View getListItemView(int position, View oldView) {
        View item;
        // A recycled view is reused as is. Each branch below overwrites every field it shows, so
        // no stale text or image from another row survives.
        if (oldView == null) {
            item = inflater.inflate(R.layout.simple_list_item_small, null);
        } else {
            item = oldView;
        }

        CloudFile f = files.get(position);
        TextView text = (TextView) item.findViewById(R.id.small);
        text.setText(f.getName());

        // Previews are looked up by position, which matches the files list only because
        // handleFolderContent resets the preview manager before refilling the list.
        Bitmap bmp = previewManager.getPreview(position);
        ImageView iv = (ImageView)item.findViewById(R.id.file_icon);  // Bitmap
        iv.setImageBitmap(bmp);

        return item;
    }

    private View getPictureItemView(int position, View oldView) {
        View item;
        if (oldView == null) {
            // Picture folders use the grid cell layout, inflated without a parent as the other row
            // builders do.
            item = inflater.inflate(R.layout.simple_grid_item_small, null);
        } else {
            item = oldView;
        }

        Bitmap bmp = previewManager.getPreview(position);
        ImageView iv = (ImageView)item.findViewById(R.id.file_icon);
        iv.setImageBitmap(bmp);

        CloudFile file = files.get(position);
        TextView text = (TextView) item.findViewById(R.id.small);
        text.setText(file.getName());
        // Both branches set visibility explicitly because a recycled cell may come from a row of
        // the other kind.
        if (file.isFile()) {
            // hide text for files
            item.findViewById(R.id.small).setVisibility(View.GONE);
        } else {
            // show text for folders
            item.findViewById(R.id.small).setVisibility(View.VISIBLE);
        }

        return item;
    }

    /**
     * Video folders use their own row layout but fill it the same way as plain list rows.
     */
    private View getVideoItemView(int position, View oldView) {
        View item;
        if (oldView == null) {
            item = inflater.inflate(R.layout.simple_list_item_video, null);
        } else {
            item = oldView;
        }

        CloudFile f = files.get(position);
        TextView text = (TextView) item.findViewById(R.id.small);
        text.setText(f.getName());

        Bitmap bmp = previewManager.getPreview(position);
        ImageView iv = (ImageView)item.findViewById(R.id.file_icon);  // Bitmap
        iv.setImageBitmap(bmp);

        return item;
    }

    public SimpleCloudFileMultiSelectionInfo getSelectInfo() {
        // May be null until setSelectInfo is called, and removeSelected sets it back to null.
        return selection;
    }

    public void setSelectInfo(SimpleCloudFileMultiSelectionInfo selectInfo) {
        this.selection = selectInfo;
    }

    /**
     * Sorts the content's own list in place with fileComparator, then appends it. Callers that
     * want a fresh listing must clear files first, as handleFolderContent does.
     */
    private void addToFolderContent(CloudFolderContent content) {
        Collections.sort(content.getFiles(), fileComparator);
        for (int i = 0; i < content.getFiles().size(); ++i) {
            CloudFile f = content.getFiles().get(i);
            files.add(f);
        }
        notifyDataSetChanged();
    }

    public void refreshCurrentFolderContent() {
        // The busy flag stays on until a success or failure callback of the request clears it.
        fileManager.setOpInProgress(true);
        requestFolderContent(folderStack.peek());
    }

    /**
     * Asynchronous fetch of a folder listing. The success callback compares the reply's path with
     * the folder now on top, so a slow reply for a folder the user has already left does not
     * overwrite the current listing.
     */
    private void requestFolderContent(CloudFile currentFolder) {
        new OpRetrieveFolderContent(currentFolder.getFullPath(), currentFolder.getFileType(),
                new RetrieveFolderContentOpListener() {
                    @Override
                    public void onFolderContentSuccess(String fullPath, CloudFolderContent content) {
                        if (!folderStack.isEmpty() && folderStack.peek().getFullPath() == fullPath) {
                            onFolderContent(content);
                        } else {
                            Log.i(TAG, "Get folder content for previous folder, discarded...");
                        }
                    }

                    @Override
                    public void onFolderContentFail(String fullPath, int errno) {
                        fileManager.setOpInProgress(false);
                        // A closing activity gets no dialog or toast. Only the busy flag is
                        // cleared.
                        if (fileManager.isFinishing()) {
                            return;
                        }
                        
                        // An expired or rejected token cannot be recovered here. A non-cancelable
                        // dialog makes OK the only way on, and OK logs the user out and restarts
                        // the app.
                        if(errno == Util.Error_Invalid_Access_Token){
                        	//invalid access token: cancel all missions, drop the token and reload the app
                        	new AlertDialog.Builder(fileManager, AlertDialog.THEME_HOLO_LIGHT)
                        	.setIconAttribute(android.R.attr.alertDialogIcon)
                        	.setTitle(R.string.app_name)
                        	.setMessage(R.string.invalid_access_token)
                        	.setCancelable(false)
                        	.setPositiveButton(android.R.string.ok,
                        			new DialogInterface.OnClickListener() {
                        				public void onClick(DialogInterface dialog, int whichButton) {

                        					// Queued transfers are cancelled and the token dropped
                        					// before the caches and thumbnails are deleted, so no
                        					// running task keeps using them. Pending notifications
                        					// are cleared and the app is reloaded last.
                        					Controller.instance().cancelAllMissions();
                        			        HiCloud.setToken(null);	
                        			        
                        					Util.delThumbFolder();
                        					Utility.deleteShareCache(fileManager);
                        			        Utility.deleteCache(fileManager);
                        			        NotificationManager notificationManager = (NotificationManager) fileManager
                        			        .getSystemService(Context.NOTIFICATION_SERVICE);
                        			        notificationManager.cancelAll();

                        					Util.reloadApp(fileManager);
                        				}
                        			}
                        			)
                        			.show();					
                        }else{
                        	// Any other failure is treated as a connection problem: the user is
                        	// told and the browser closes.
                        	Util.showMessageToast(fileManager, R.string.ERR_FAIL_CONNECT_TO_SERVER);
                        	if (!fileManager.isFinishing()) {
                        		fileManager.finish();
                        	}
                        }
                    }
                }).execute();
    }
    
    /**
     * Same flow as refreshCurrentFolderContent, but the listing comes through
     * OpRefreshFolderContent instead of OpRetrieveFolderContent.
     */
    public void refreshCurrentFolderContentFromServer() {
        fileManager.setOpInProgress(true);
        requestFolderContentFromServer(folderStack.peek());
    }

    /**
     * The same stale-reply check and the same failure handling as requestFolderContent, using
     * OpRefreshFolderContent.
     */
    private void requestFolderContentFromServer(CloudFile currentFolder) {
        new OpRefreshFolderContent(currentFolder.getFullPath(), currentFolder.getFileType(),
                new RefreshFolderContentOpListener() {
                    @Override
                    public void onFolderContentSuccess(String fullPath, CloudFolderContent content) {
                        if (!folderStack.isEmpty() && folderStack.peek().getFullPath() == fullPath) {
                            onFolderContent(content);
                        } else {
                            Log.i(TAG, "Get folder content for previous folder, discarded...");
                        }
                    }

                    @Override
                    public void onFolderContentFail(String fullPath, int errno) {
                        fileManager.setOpInProgress(false);
                        if(errno == Util.Error_Invalid_Access_Token){
                        	//invalid access token: cancel all missions, drop the token and reload the app
                        	new AlertDialog.Builder(fileManager, AlertDialog.THEME_HOLO_LIGHT)
                        	.setIconAttribute(android.R.attr.alertDialogIcon)
                        	.setTitle(R.string.app_name)
                        	.setMessage(R.string.invalid_access_token)
                        	.setCancelable(false)
                        	.setPositiveButton(android.R.string.ok,
                        			new DialogInterface.OnClickListener() {
                        				public void onClick(DialogInterface dialog, int whichButton) {

                        					Controller.instance().cancelAllMissions();
                        			        HiCloud.setToken(null);	
                        			        
                        					Util.delThumbFolder();
                        					Utility.deleteShareCache(fileManager);
                        			        Utility.deleteCache(fileManager);
                        			        NotificationManager notificationManager = (NotificationManager) fileManager
                        			        .getSystemService(Context.NOTIFICATION_SERVICE);
                        			        notificationManager.cancelAll();

                        					Util.reloadApp(fileManager);
                        				}
                        			}
                        			)
                        			.show();					
                        }else{
                        	Util.showMessageToast(fileManager, R.string.ERR_FAIL_CONNECT_TO_SERVER);
                        	if (!fileManager.isFinishing()) {
                        		fileManager.finish();
                        	}
                        }
                    }
                }).execute();
    }


    /**
     * The folder is pushed before the depth check. Starting at the root (size 1), entering a
     * folder gives 2 and creation stays allowed, while entering one more gives 3, which reaches
     * MAX_FOLDER_DEPTH and turns creation off.
     */
    public void enterIntoSubFolder(CloudFile file) {
        folderStack.push(file);
        if (folderStack.size() >= MAX_FOLDER_DEPTH)
            fileManager.setEnableCreateFolder(false);

        // Pending thumbnail downloads for the folder being left are cancelled before the new
        // listing is requested.
        CloudOp.cancelThumbNailFetching();
        refreshCurrentFolderContent();
    }

    /**
     * Popping the root empties the stack and closes the browser. Otherwise the parent listing is
     * reloaded.
     */
    public void returnToParentFolder() {
        if (!folderStack.isEmpty()) folderStack.pop();
        if (folderStack.isEmpty()) {
            // Before closing, files to be uploaded that live in the share temp dir, such as the
            // vcard copies made by getVcardStreamUri, are deleted. Other upload URIs are left
            // untouched.
            for(Uri u:fileManager.getUploadUriList()){
                String uString = u.getPath();                   
                if(uString.contains(Utility.getShareTempDir(fileManager))){
                    File tmpFile=new File(uString);
                    if(tmpFile.isFile())
                        tmpFile.delete();
                }
            }
            fileManager.finish();
        } else {
            // Going from depth 3 back to 2 falls below MAX_FOLDER_DEPTH and turns folder creation
            // back on.
            if (folderStack.size() < MAX_FOLDER_DEPTH)
                fileManager.setEnableCreateFolder(true);

            CloudOp.cancelThumbNailFetching();
            refreshCurrentFolderContent();
        }
    }

    /**
     * An empty stack means there is no current folder, and the call then does nothing.
     */
    public void mkdir(String folderName) {
        if (!folderStack.empty()) {
            CloudFile currentFolder = folderStack.peek();
            fileManager.setOpInProgress(true);

            new OpMkDir(currentFolder, folderName, new MkDirOpListener() {
                    @Override
                    public void onMkDirSuccess(CloudFile newFolder) {
                        // The new folder is appended at the end instead of being sorted in. Its
                        // index becomes the pending selection, so with 5 entries it lands at 5 and
                        // the handler selects row 5 after the redraw.
                        files.add(newFolder);
                        mSelectItemIndex = files.size() - 1;
                        fileManager.setOpInProgress(false);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onMkDirFail(int errno) {
                        // A failure only clears the busy flag. No message is shown here.
                        fileManager.setOpInProgress(false);
                    }
                }).execute();
        }
    }

    /**
     * On success the existing CloudFile is renamed in place and redrawn. The list is not resorted,
     * so the entry keeps its position.
     */
    public void rename(CloudFile file, String newName) {
        fileManager.setOpInProgress(true);

        new OpRename(file, newName, new RenameOpListener() {
                @Override
                    public void onRenameSuccess(CloudFile file, String newName) {
                    file.setName(newName);
                    notifyDataSetChanged();
                    fileManager.setOpInProgress(false);
                }

                @Override
                    public void onRenameFail(CloudFile file) {
                    fileManager.setOpInProgress(false);
                    Util.showMessageToast(fileManager, R.string.CLOUD_OP_FAIL_RENAME);
                }
            }).execute();
    }
    
    public void removeSelected() {
        // Does nothing without a non-empty selection. The ops are started on a worker thread.
        if (selection != null && !selection.getFiles().isEmpty()) {
        	fileManager.setOpInProgress(true);
        	new Thread() {
                @Override
                    public void run() {
                    // One listener is shared by all removals. It is sized to the selection so it
                    // can tell when the last reply has come in.
                    FileRemoveOpListener listener =
                        new MyRemoveOpListener(selection.getFiles().size());
                    for (CloudFile file : selection.getFiles()) {
                        removeFile(file, listener);
                    }
                    // The selection is dropped as soon as the removals are started, not when they
                    // finish.
                    selection = null;
                    notifyResult(REMOVE_TASK_CREATE_FINISHED, 0);
                }
            }.start();
        }
    }

    /**
     * Starts one asynchronous removal that reports to the shared listener.
     */
    private void removeFile(CloudFile file, FileRemoveOpListener listener) {
        (new OpRemove(file, listener)).execute();
    }

    
    /**
     * Pastes the clipboard into the current folder. The clipboard operation kind travels with each
     * file, and each file gets its own OpPaste sharing one counting listener.
     */
    public void paste() {
        fileManager.setOpInProgress(true);
        new Thread() {
            @Override
            public void run() {
                // cut -> move; copy -> copy.
                CloudClipBoard clipBoard = fileManager.getClipBoard();
                CloudFileMultiSelectionInfo content = clipBoard.getContent();
                String srcId = content.getSrcFolderId();
                List<CloudFile> newFiles = content.getFiles();

                int clipBoardOp = clipBoard.getOp();
                // The target is the folder on top of the stack when the worker runs.
                String destId = folderStack.peek().getFullPath();
                
                PasteOpListener listener =
                    new MyPasteOpListener(newFiles.size());
                for (CloudFile file : newFiles) {
                    OpPasteParameter pasteParam = new OpPasteParameter(
                            clipBoardOp, file, srcId, destId);
                    (new OpPaste(pasteParam, listener)).execute();
                }

                // The handler does nothing for this code. The busy flag is cleared by
                // MyPasteOpListener once every paste has replied.
                notifyResult(PASTE_TASK_CREATE_FINISHED, 0);
            }
        }.start();
    }

    /**
     * Queues a download for each selected file and skips folders. selection must be set before the
     * call, since the worker reads it without a null check.
     */
    public void download() {
        fileManager.setOpInProgress(true);
        new Thread() {
            @Override
            public void run() {
                // download files in current selection
                for (CloudFile file : selection.getFiles()) {
                    if (file.isFile()) {
                        downloadFile(file);
                    }
                }
                // Sent once all downloads are queued, not when they complete.
                notifyResult(DOWNLOAD_TASK_CREATE_FINISHED, 0);
            }
        }.start();
    }

    /**
     * Starts one download and ignores its outcome here.
     */
    public void downloadFile(CloudFile file) {
        (new OpDownload(file,
                        new FileDownloadOpListener() {
                            public void onFileDownloadSuccess(CloudFile file) {
                                // no need to handle
                            };
                            public void onFileDownloadFail() {
                                // no need to handle
                            };
                        })).execute();
    }

    /**
     * Fetches the preview for one entry. On success the whole list is redrawn so getView picks the
     * new bitmap up from the preview manager.
     */
    void requestPreview(CloudFile file) {
        (new OpGetPreview(file, new GetPreviewOpListener(){
                @Override
                public void onGetPreviewSuccess(final CloudFile file) {
                    notifyDataSetChanged();
                }

                @Override
                public void onGetPreviewFail(final CloudFile file) {
                    // no need to handle
                }
            })).execute();
    }

    /**
     * Stack.peek throws EmptyStackException once returnToParentFolder has popped the root.
     */
    public CloudFile getCurrentFolder() 
    {
        return folderStack.peek();
    }
    
    private void onFolderContent(final CloudFolderContent content) {
        handleFolderContent(content);
    }

    /**
     * The order matters: the old entries are cleared and the preview manager reset before the new
     * entries are added, so positions and previews line up. The busy flag is cleared last.
     */
    private void handleFolderContent(CloudFolderContent content) {
        files.clear();
        previewManager.onNewFolderContent();
        addToFolderContent(content);
        fileManager.setOpInProgress(false);
    }
    
    /**
     * Starts an upload into the current folder for each URI the manager holds. The handler then
     * shows the task notification and closes the browser.
     */
    public void upload() {
    	fileManager.setOpInProgress(true);
        new Thread() {
            @Override
            public void run() {
            	for(Uri u:fileManager.getUploadUriList())
            	{
            		upload(u);
            	}
            	notifyResult(UPLOAD_TASK_CREATE_FINISHED, 0);
            }
            
        }.start();
    }

    // copies the vcard behind a content uri into the share temp dir and returns a file uri for it
	private Uri getVcardStreamUri(ContentResolver cr,Uri orgUri){
    	// Copies a vcard behind a content URI into the share temp dir and returns a file URI for
    	// the copy. It returns null if the stream cannot be opened, the target file cannot be
    	// created, or the copy throws.
    	Uri returnUri = null;
    	String destPath = null;
        InputStream vcardSream;
    	try {
    		vcardSream = cr.openInputStream(orgUri);
    		if (vcardSream == null) {
    			return returnUri;
    		}
    	} catch (FileNotFoundException e) {
    		Log.e(TAG, "Can't open file for OUTBOUND info ");
    		return returnUri;
    	} catch (SecurityException e) 	{
    		Log.e(TAG, "SecurityException:");
    		return returnUri;
    	} 

    	Log.e(TAG, "vcardSream： "+vcardSream.toString());
    	String vcardName = Util.getFileNameFromUri(fileManager.getContentResolver(), orgUri);
    	// The provider's display name is used as the file name when there is one. A missing name,
    	// or one whose canonical path leaves the temp dir (such as "../x.vcf"), is replaced by a
    	// generated .vcf name.
    	if(vcardName == null)
    	{
    		destPath = Utility.getShareTempDir(fileManager)+"/"+ Utility.createShareTempFileNameByExt(".vcf");
    	}
    	else
    	{
    		destPath = Utility.getShareTempDir(fileManager)+"/"+ vcardName;
    		if (!isInsideFolder(Utility.getShareTempDir(fileManager), new File(destPath)))
    		{
    			destPath = Utility.getShareTempDir(fileManager)+"/"+ Utility.createShareTempFileNameByExt(".vcf");
    		}
    	}
    	OutputStream outStream = null;    
		File des = new File(destPath);
		try {
			outStream = new FileOutputStream(des);
		} catch (FileNotFoundException e) {
			Log.e(TAG,e.toString());
		}    

		// A null stream here means the target file could not be created, so returnUri stays null.
		if (outStream != null) {
			try {
				// Copies in 8000-byte chunks until read returns -1. The URI is set only after both
				// streams are closed, so a failure part way leaves it null.
				byte[] buf = new byte[8000];
				while (true) {

					int len = vcardSream.read(buf);
					if (len == -1) {
						break;
					}
					outStream.write(buf, 0, len);
				}
				outStream.close();
				vcardSream.close();
				returnUri = Uri.fromFile(des);
			} catch (IOException e) {

			}
		}
		return returnUri;

    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Adding a trailing separator
     * stops "/data/share" from accepting "/data/shareX/f". An IOException counts as outside, so
     * the caller falls back to a generated name.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void upload(final Uri uri) {
        {
            // The MIME type of the intent that started the manager decides how each URI is
            // treated. A null type sends every URI straight to upload.
            String tmpMimeType = fileManager.getOrgIntentMimeType();
            String scheme = uri.getScheme();
            if(tmpMimeType != null && 
            		tmpMimeType.startsWith("text/x-vcard") &&
            		"content".equals(scheme))
            {
            	// A vcard given as a content URI is first copied to a local file and that file's
            	// URI is uploaded. If the copy fails, the URI is skipped without a message.
            	Uri tmpUri = getVcardStreamUri(fileManager.getContentResolver(), uri);
            	if(tmpUri == null)
            	{
            		return;
            	}
            	else
            	{
            		(new OpUpload(fileManager, getCurrentFolder(), tmpUri, new FileUploadOpListener() {
            			@Override
            			public void onFileUploadFail() {
            				// no need to handle
            			}

            			@Override
            			public void onFileUploadSuccess() {
            				// no need to handle
            			}
            		})).execute();
            	}
            }
            else
            {
            	(new OpUpload(fileManager, getCurrentFolder(), uri, new FileUploadOpListener() {
            		@Override
            		public void onFileUploadFail() {
            			// no need to handle
            		}

            		@Override
            		public void onFileUploadSuccess() {
            			// no need to handle
            		}
            	})).execute();
            }
        }
    }

    /**
     * Posts a result to the UI thread. arg1 carries either an operation value or a string id,
     * depending on the code.
     */
    private void notifyResult(int what, int op) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = op;
        msg.obj = this;
        handler.sendMessage(msg);
    }

    public void shareSelected() {
        // Does nothing without a non-empty selection. The link requests run on a worker thread.
        if (selection != null && !selection.getFiles().isEmpty()) {
            fileManager.setOpInProgress(true);
            new Thread() {
                @Override
                public void run() {
                    ArrayList<String> sharelist=new ArrayList<String>();
                    int filecount=0;
                    int foldercount=0;
                    // filecount and foldercount are used as flags set to 1, not as counts. Only
                    // the first link returned for each file is kept.
                    for (CloudFile file : selection.getFiles()) {
                        if(file.isFile()){
                            // Each file gets its own client with one retry. The token must already
                            // be set, since HiCloud.getToken() is dereferenced directly.
                            BaiduPCSActionInfo.PCSFileLinkResponse linkResponse = null;
                            filecount=1;
                            BaiduPCSClient api=new BaiduPCSClient();
                            api.setAccessToken(HiCloud.getToken().token);
                            api.setMaxRequestRetriesNumber(1);

                            linkResponse = api.createFileLink(file.getFullPath());
                            BaiduPCSActionInfo.PCSSimplefiedResponse status = linkResponse.status;
                            // An errorCode of 0 counts as success. Only then is the first returned
                            // link taken, when the list is non-empty.
                            if(status != null && status.errorCode == 0)
                            {
                                if(linkResponse.links != null && linkResponse.links.size()!=0)
                                {
                                    Uri fileResult = Uri.parse(linkResponse.links.get(0));
                                    Log.e(TAG, "Link: " + fileResult.toString());
                                    sharelist.add(fileResult.toString());
                                }
                                else
                                {
                                    Log.e(TAG, "Link is null");
                                }
                            }
                            else
                            {
                                Log.e(TAG, "status: " + (status != null ? status.errorCode + " " + status.message : "null"));
                            }
                        }else {
                            foldercount=1;
                        }
                    }
                    
                    // Without any link, the busy flag is cleared and a toast explains why: folders
                    // only, or links could not be created.
                    if(sharelist.size() == 0)
                    {
                        notifyResult(SHARE_TASK_CREATE_FINISHED, 0);
                        if(foldercount == 1 && filecount != 1){
                            // only folder selected
                            notifyResult(THREAD_POST_SHOW_TOAST, R.string.not_support_folder_share);
                        }else {
                            notifyResult(THREAD_POST_SHOW_TOAST, R.string.can_not_create_share_link);
                        }

                        return;
                    }
                    else
                    {
                        if(foldercount != 1 || filecount == 1){
                            // at least one file selected
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            String title = fileManager.getString(R.string.server_file_share);
                            // The links are appended straight after the title, each followed by a
                            // newline. Title "T" with links L1 and L2 gives "TL1\nL2\n".
                            String tmp = title;
                            for(String u:sharelist ){
                                tmp +=u+'\n';
                            }
                            Log.e(TAG, "final Link: " + tmp);
                            intent.putExtra(Intent.EXTRA_TEXT, tmp);
                            // The share chooser is launched with FLAG_ACTIVITY_NEW_TASK. If no app
                            // can take ACTION_SEND, the user gets the generic link error instead.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                fileManager.startActivity(intent); 
                            } catch (ActivityNotFoundException e) {
                                notifyResult(SHARE_TASK_CREATE_FINISHED, 0);
                                notifyResult(THREAD_POST_SHOW_TOAST, R.string.can_not_create_share_link);
                                return;
                            }
                        }else {
                            // only folders selected
                            notifyResult(SHARE_TASK_CREATE_FINISHED, 0);
                            notifyResult(THREAD_POST_SHOW_TOAST, R.string.not_support_folder_share);
                            return;
                        }

                    }
                    // Reached only after the share activity has started. It clears the busy flag.
                    notifyResult(SHARE_TASK_CREATE_FINISHED, 0);
                }
            }.start();
        }
    }

    /**
     * Posts an auto-cancelling notification that opens TaskManagerFr on the page given by taskType
     * through the targetTaskPage extra. It always uses id 0, so a newer notification replaces the
     * previous one.
     */
    public void sendNotification(int taskType) {
        String text = "";
        Log.d(TAG, "sendNotification");
        
        text = fileManager.getString(R.string.new_task_click_to_see);
        String contentTitle = text;
        int icon = R.drawable.logo_icon;
        long when = System.currentTimeMillis();
        String contentText = text;
        NotificationManager notificationManager = (NotificationManager) fileManager
            .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, contentTitle, when);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(fileManager, TaskManagerFr.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("targetTaskPage", taskType);
        // A one-shot PendingIntent with request code 0 can be used once. A later notification
        // creates a fresh one.
        PendingIntent contentIntent = PendingIntent.getActivity(fileManager, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        notification.setLatestEventInfo(fileManager, fileManager
                .getString(R.string.app_name), contentText, contentIntent);
        notificationManager.notify(0, notification);
    }

 
    /**
     * Tallies one batch of remove or paste operations. opPendingCount starts at the total and goes
     * down on each reply, and the summary is shown when it reaches zero.
     */
    private class CloudOperationResult {
        int totalNumber = 0;
        int succeededNumber = 0;
        int failedNumber = 0;
        int opPendingCount = 0;

        CloudOperationResult(int totalNumber) {
            this.totalNumber = totalNumber;
            this.opPendingCount = totalNumber;
        }

        /**
         * Gives a short success text only when every operation succeeded. Otherwise it builds
         * title, total and failed lines: 5 removals with 1 failure give the remove title, then
         * total 5, then failed 1. A batch of 0 counts as all succeeded.
         */
        public String createOpSummaryText(int op) {
            String text;
            if (totalNumber == succeededNumber) {
                switch (op) {
                case CLOUD_OP_TYPE_DELETE:
                    text = fileManager.getString(R.string.CLOUD_OP_DELETE_SUCCESS);
                    break;
                case CLOUD_OP_TYPE_MOVE:
                    text = fileManager.getString(R.string.CLOUD_OP_CUT_SUCCESS);
                    break;
                case CLOUD_OP_TYPE_COPY:
                    text = fileManager.getString(R.string.CLOUD_OP_PASET_SUCCESS);
                    break;
                default:
                    text = fileManager.getString(R.string.CLOUD_OP_SUCCESS);
                    break;
                }
            } else {
                switch (op) {
                case CLOUD_OP_TYPE_DELETE:
                    text = fileManager.getString(R.string.CLOUD_OP_SUMMARY_TITLE_REMOVE) + "\n"
                        + fileManager.getString(R.string.CLOUD_OP_SUMMARY_TOTAL) + totalNumber + "\n"
                        + fileManager.getString(R.string.CLOUD_OP_SUMMARY_FAIL) + failedNumber;
                    break;
                case CLOUD_OP_TYPE_MOVE:
                    text = fileManager.getString(R.string.CLOUD_OP_SUMMARY_TITLE_CUT) + "\n"
                        + fileManager.getString(R.string.CLOUD_OP_SUMMARY_TOTAL) + totalNumber + "\n"
                        + fileManager.getString(R.string.CLOUD_OP_SUMMARY_FAIL) + failedNumber;
                    break;
                case CLOUD_OP_TYPE_COPY:
                    text = fileManager.getString(R.string.CLOUD_OP_SUMMARY_TITLE_PASTE) + "\n"
                        + fileManager.getString(R.string.CLOUD_OP_SUMMARY_TOTAL) + totalNumber + "\n"
                        + fileManager.getString(R.string.CLOUD_OP_SUMMARY_FAIL) + failedNumber;
                    break;
                default:
                    text = fileManager.getString(R.string.CLOUD_OP_SUMMARY_TITLE_COMMON) + "\n"
                        + fileManager.getString(R.string.CLOUD_OP_SUMMARY_TOTAL) + totalNumber + "\n"
                        + fileManager.getString(R.string.CLOUD_OP_SUMMARY_FAIL) + failedNumber;
                }
            }
            return text;
        }
    }

    /**
     * Counts removal replies for one removeSelected batch and removes each deleted entry from the
     * listing.
     */
    private class MyRemoveOpListener implements FileRemoveOpListener {
        CloudOperationResult result;
        MyRemoveOpListener(int totalNumber) {
            result = new CloudOperationResult(totalNumber);
        }

        @Override
        public void onFileRemoveSuccess(CloudFile file) {
            // Matches by List.remove(Object), so the reply must carry an entry equal to one in the
            // current listing.
            files.remove(file);
            result.succeededNumber++;
            // Checking for zero or below finishes even if more replies arrive than expected.
            if (--result.opPendingCount <= 0) {
                // all operations finished
                onFinished();
            }
        }

        @Override
            public void onFileRemoveFail() {
            result.failedNumber++;
            if (--result.opPendingCount <= 0) {
                // all operations finished
                onFinished();
            }
        }

        /**
         * Runs once per batch, when the last reply comes in. The list is redrawn only if something
         * was removed.
         */
        private void onFinished() {
            // create operation summary and show it to user
            Toast.makeText(fileManager, result.createOpSummaryText(CLOUD_OP_TYPE_DELETE),
                    Toast.LENGTH_LONG).show();
            if (result.succeededNumber != 0)
                notifyDataSetChanged();
            fileManager.setOpInProgress(false);
        }
    }

    /**
     * Counts paste replies for one paste batch and adds each pasted entry to the listing.
     */
    private class MyPasteOpListener implements PasteOpListener {
        CloudOperationResult result;
        MyPasteOpListener(int totalNumber) {
            result = new CloudOperationResult(totalNumber);
        }

        @Override
        public void onPasteSuccess(CloudFile file) {
            // Pasted entries are appended at the end, unsorted, like new folders.
            files.add(file);
            result.succeededNumber++;
            if (--result.opPendingCount <= 0) {
                // all operations finished
                onFinished();
            }
        }

        @Override
        public void onPasteFail(CloudFile file) {
            result.failedNumber++;
            if (--result.opPendingCount <= 0) {
                // all operations finished
                onFinished();
            }
        }

        private void onFinished() {
            // Points the pending selection at the first pasted entry. With 10 entries before and 3
            // pasted, the size is 13 and 13 - 3 selects row 10.
            mSelectItemIndex = files.size() - result.succeededNumber;
            CloudClipBoard clipBoard = fileManager.getClipBoard();
            // A cut reports with the move texts, a copy with the paste texts.
            int op = clipBoard.getOp() == CloudClipBoard.CLIPBOARD_OP_CUT ? CLOUD_OP_TYPE_MOVE : CLOUD_OP_TYPE_COPY;
            // A cut empties the clipboard once the move is done. A copy keeps it so the same files
            // can be pasted again.
            if (clipBoard.getOp() == CloudClipBoard.CLIPBOARD_OP_CUT) {
                clipBoard.clear();
            }

            Toast.makeText(fileManager, result.createOpSummaryText(op),
                    Toast.LENGTH_LONG).show();
            if (result.succeededNumber != 0)
                notifyDataSetChanged();
            fileManager.setOpInProgress(false);
        }

    }

    /**
     * Reacts to a login attempt: on success it reloads the current listing, and on failure it
     * exits the app.
     */
    private class RetrieveFolderContentLoginListener implements LoginListener {
        @Override
        public void onLoginSuccess() {
            refreshCurrentFolderContent();
        }

        @Override
        public void onLoginFail() {
            Util.exitApp(fileManager);
        }
    }

}
