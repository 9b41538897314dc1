/*
 * Shows a cloud folder's listing in a list view and reacts to taps: folders open, and files open a
 * detail dialog unless the manager is in upload mode. The dialog offers a download, which first
 * checks storage, name length, an existing local copy and free space before queuing the task, and
 * for files under the Music or Video roots also offers playback. Playback runs on a worker thread
 * that asks the PCS client for a file link and starts a view intent; results come back through a
 * Handler that shows toasts and clears the manager's busy flag.
 */
package com.zalmevik.cloud.space.server;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.controller.TaskManagerFr;
import com.zalmevik.cloud.space.server.domain.CloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFileDetail;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

public class CloudFileBrowser  implements AdapterView.OnItemClickListener
{
    CloudFileManagerMultiChoiceMode multiChoiceListener;
    private AbsListView fileListView;
    private CloudFileManager manager;
    private CloudFileModel model;
    protected static final String TAG = "Cloud";
    protected static final int THREAD_POST_SHOW_TOAST = 1;
    protected static final int PLAY_TASK_CREATE_FINISHED = 0;

    /**
     * The model doubles as the list adapter and the manager as the context for views, dialogs and
     * toasts.
     */
    public CloudFileBrowser(CloudFileManager manager, int listViewRes, CloudFileModel model) {
        this.manager = manager;
        this.model = model;
        this.fileListView = (AbsListView)manager.findViewById(listViewRes);
        init();
    }

    /**
     * Multi-select mode is only enabled outside upload mode, so picking an upload target allows
     * folder navigation but no selection.
     */
    private void init(){
        this.multiChoiceListener =  new CloudFileManagerMultiChoiceMode(this, manager);
        this.fileListView.setAdapter(model);
        this.fileListView.setOnItemClickListener(this);
        if(!this.manager.isForUploadFile()){
            this.fileListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            this.fileListView.setMultiChoiceModeListener(multiChoiceListener);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Folders are navigated into in every mode; file taps are ignored in upload mode.
        CloudFile file = (CloudFile) model.getItem(position);
        if (!file.isFile()) {
            model.enterIntoSubFolder(file);
        } else {
            if(!this.manager.isForUploadFile()){
                getFileDetail(file);
            }
        }
    }
    
    /**
     * Compares the selection count with the item count, so a full selection is judged by size
     * alone.
     */
    private boolean allSelected(){
        return model.getSelectInfo().getFiles().size()==model.getCount();
    }
    
    /**
     * Positions outside 0 to count-1 are ignored rather than passed to the list.
     */
    public void setSelectItem(int pos){
        Log.i(TAG, "setSelectItem position:" + pos);
        if(pos < 0 || pos >= fileListView.getCount())
            return;
        fileListView.setSelection(pos);
    }
    /**
     * Toggles: with every item selected it unchecks all, otherwise it checks the rest.
     */
    public void selectAll(){
        if(!allSelected())
            doSelectAll();
        else
            doUnSelectAll();
        
    }
    
    /**
     * Only items not already in the selection are checked; already selected ones are left
     * untouched.
     */
    private void doSelectAll(){
        List<CloudFile> selected = model.getSelectInfo().getFiles();
        for(int i=0;i<model.getCount();i++){
            if(!selected.contains(model.getItem(i)))
                fileListView.setItemChecked(i, true);
        }
    }

    private void doUnSelectAll(){
        for(int i=0;i<model.getCount();i++){
            fileListView.setItemChecked(i, false);
        }
    }
    
    /**
     * The detail object formats values lazily when the dialog view reads them.
     */
    private void getFileDetail(final CloudFile file) {
        CloudFileDetail detail = new CloudFileDetail() {
            @Override
            public String getName() {
                return file.getName();
            }

            @Override
            public String getSize() {
                // The size string is parsed as a byte count, so a non-numeric size throws
                // NumberFormatException.
                return Util.convertFileSize(Long.parseLong(file.getSize()));
            }

            @Override
            public String getUploadTime() {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Upload time is stored in seconds; appending "000" turns it into milliseconds,
                // for example "1400000000" becomes 1400000000000.
                Timestamp now = new Timestamp(Long.parseLong(file.getUploadTime() + "000"));
                return df.format(now);
            }
        };
        AlertDialog.Builder alert = createFileDetailDialog(file, detail);
        alert.show();
    }

    private AlertDialog.Builder createFileDetailDialog(final CloudFile file, CloudFileDetail detail) {
        View layout = createFileDetailView(detail);
        AlertDialog.Builder detailDialog = new AlertDialog.Builder(manager, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.title_detail).setView(layout);
        detailDialog.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One MiB is kept free on top of the file size.
                final long minLocalSpaceSize = 1024 * 1024;
                // Checks run in order and the first failure shows its toast and stops: external
                // storage missing, name too long, file already present at its download path, then
                // not enough space.
                if (Utility.getCloudDownloadStoragePath(manager) == Utility.CLOUD_DOWNLOAD_PATH_EXTERNAL_STORAGE
                        && !Util.isExternalStorageAvailable()) {
                    Util.showMessageToast(manager, R.string.sdcard_storage_unavailable);
                } else if (Utility.calculateLength(file.getName()) > Util.MAX_CLOUD_FILE_LENGTH) {
                    Util.showMessageToast(manager, R.string.file_name_too_long);
                } else if (new File(file.getDownloadUrl()).exists()) {
                    Util.showMessageToast(manager, R.string.file_is_already_exist);
                } else {
                    long downloadFileSize = Long.parseLong(file.getSize());
                    long localAvailSize = Utility.getAvailableAnySpace(Util.getLocalStorageRoot());
                    Utility.i(
                            TAG,
                            "downloadFileSize:" + downloadFileSize + ", localAvailSize:"
                                    + localAvailSize);
                    // For example, with 10485760 bytes free and a 9437184-byte file, spaceLeft is
                    // 0 and the download goes ahead; any smaller free space makes it negative.
                    long spaceLeft = localAvailSize - downloadFileSize - minLocalSpaceSize;
                    Utility.i(TAG, "temp:" + spaceLeft);
                    if (spaceLeft < 0) {
                        // The warning names the SD card or internal storage, whichever the
                        // download path setting selects.
                        if (Utility.getCloudDownloadStoragePath(manager) == Utility.CLOUD_DOWNLOAD_PATH_EXTERNAL_STORAGE)
                            Util.showMessageToast(manager, R.string.NO_ENOUGH_SPACE_IN_SDCARD);
                        else
                            Util.showMessageToast(manager, R.string.NO_ENOUGH_SPACE_IN_LOCAL);
                    } else {
                        // notify and download
                        Util.showMessageToast(manager, R.string.msg_add_to_taskmgr);
                        // The notification is sent before the download is queued with the model.
                        CloudFileBrowser.this.model.sendNotification(TaskManagerFr.TASK_TYPE_DOWNLOAD);
                        CloudFileBrowser.this.model.downloadFile(file);
                    }
                }
            }
            
        });
        detailDialog.setNegativeButton(R.string.cancel, null);
        // Play is offered only when the parent folder path contains the Music or Video root path.
        if(isVideoOrMusicFolder(file.getParentFolder())){
            detailDialog.setNeutralButton(R.string.cloudfileplay, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    playFileForThread(file);
                }
                
            });
        }
        return detailDialog;
    }


    /**
     * Inflated with a null parent because the view is handed to the dialog builder.
     */
    private View createFileDetailView(CloudFileDetail detail) {
        View layout = LayoutInflater.from(manager).inflate(R.layout.file_detail_server, null);
        TextView tvDstName = (TextView) layout.findViewById(R.id.detail_filename);
        TextView tvSize = (TextView) layout.findViewById(R.id.detail_filesize);
        TextView tvUploadTime = (TextView) layout.findViewById(R.id.detail_file_upload_time);

        tvDstName.setText(detail.getName());
        tvSize.setText(detail.getSize());
        tvUploadTime.setText(detail.getUploadTime());
        return layout;
    }

    private boolean isVideoOrMusicFolder(String folderNm){
        String musicRootPath = "/apps/海信手机云/Music";
        String videoRootPath = "/apps/海信手机云/Video";
        return folderNm.contains(musicRootPath)||folderNm.contains(videoRootPath);
    }
    
    /**
     * Sends a message to the Handler, so worker-thread results are handled on the Handler's
     * thread.
     */
    private void notifyResult(int info, int msg) {
        Message update = new Message();
        update.what = info;
        update.arg1 = msg;
        update.obj = this;
        this.handler.sendMessage(update);
    }

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that creates this
     * browser.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(TAG, "msg " + msg.what + " received");
            switch (msg.what) {
            // Clears the busy flag that playFileForThread set before starting its worker.
            case PLAY_TASK_CREATE_FINISHED:
                manager.setOpInProgress(false);
                break;
            case THREAD_POST_SHOW_TOAST:
                int msgRes = msg.arg1;
                // Only positive resource ids toast, so the 0 sent with the finish message never
                // shows one.
                if (msgRes > 0)
                    Toast.makeText(manager, msgRes, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    /**
     * Marks the manager busy, then does the network link request off the calling thread; every
     * branch below posts PLAY_TASK_CREATE_FINISHED so the busy flag is always cleared.
     */
    private  void playFileForThread(final CloudFile file) {
        manager.setOpInProgress(true);
        Thread waitThread = new Thread() {
            public void run() {
                BaiduPCSClient api = new BaiduPCSClient();
                api.setAccessToken(HiCloud.getToken().token);
                // One retry at most keeps the busy state short when the service fails.
                api.setMaxRequestRetriesNumber(1);
                BaiduPCSActionInfo.PCSFileLinkResponse linkResponse = api.createFileLink(file.getParentFolder()
                        + "/" + file.getName());
                BaiduPCSActionInfo.PCSSimplefiedResponse status = linkResponse.status;
                // A link is used only when the status exists with error code 0 and at least one
                // link came back; the first link is played.
                if (status != null && status.errorCode == 0)  {
                    if(linkResponse.links != null && linkResponse.links.size()>0) {
                        try {
                            Uri fileUri = Uri.parse(linkResponse.links.get(0));
                            Log.e(TAG, "Link: " + fileUri.toString());

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.putExtra("filename", file.getName());
                            // The MIME type is guessed from the full remote path so the view
                            // intent can choose a matching player.
                            String mimeType = Util.inferMimeType(
                                    file.getParentFolder() + "/" + file.getName(), null);
                            intent.setDataAndType(fileUri, mimeType);
                            manager.startActivity(intent);
                        } catch (Exception isa) {
                            Log.i("CloudFileBrowser", "Exception" + isa.toString());
                            notifyResult(THREAD_POST_SHOW_TOAST, R.string.play_failed);
                        }
                        notifyResult(PLAY_TASK_CREATE_FINISHED, 0);
                    } else{
                        Log.e(TAG, "Link is null");
                        notifyResult(THREAD_POST_SHOW_TOAST, R.string.play_failed);
                        notifyResult(PLAY_TASK_CREATE_FINISHED, 0);
                    }
                } else{
                    Log.e(TAG, "status: " + (status != null ? status.errorCode + " " + status.message : "null"));
                    notifyResult(THREAD_POST_SHOW_TOAST, R.string.play_failed);
                    notifyResult(PLAY_TASK_CREATE_FINISHED, 0);
                }
            }
        };
        waitThread.start();
    }
    
}
