/*
 * Shows the cloud-space category buttons and opens a cloud file manager activity for the chosen
 * category. On creation it fetches the root folder listing under a fixed app path in the
 * background while a progress dialog is shown. The result comes back through the
 * RetrieveFolderContentOpListener callbacks and fills the shared files list. A button click maps
 * the button id to a file type. If roots are already cached the manager opens at once; otherwise
 * the type is parked in targetFileType and the fetch is repeated, so the success callback can open
 * it afterwards.
 */
package com.zalmevik.cloud.space;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.CloudFileOpInprogressDialog;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.cloud.space.server.cloudop.LoginListener;
import com.zalmevik.cloud.space.server.cloudop.OpRetrieveFolderContent;
import com.zalmevik.cloud.space.server.cloudop.RetrieveFolderContentOpListener;
import com.zalmevik.cloud.space.server.domain.CloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFolderContent;

import java.util.ArrayList;
import java.util.List;

public class CloudSpaceFragment extends Fragment implements
        RetrieveFolderContentOpListener {

    protected static final String TAG = "CloudSpaeFragment";
    private View mView;
    private Context mContext;

	Button mServerImageBtn;
    Button mServerVideoBtn;
    Button mServerMusicBtn;
    Button mServerDocBtn;
    Button mServerApplicationBtn;
    Button mServerAllBtn;
    Button mServerNotesBtn;

    /**
     * Root folders from successful fetches, kept in arrival order; an empty list means the roots
     * must be fetched before any category can open.
     */
    List<CloudFile> files;
    /**
     * Category waiting for a root fetch to finish; null means no launch is pending. Set in
     * enterIntoFolder, read in onFolderContentSuccess, and reset to null when a fetch fails.
     */
    String targetFileType = null;

    /**
     * One listener serves all seven category buttons; the clicked view's id selects the file type.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
            String fileType = getFileTypeFromButtonId(v.getId()) ;
            enterIntoFolder(fileType);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The list must exist before the fetch starts, because the success callback appends to it.
        files = new ArrayList<CloudFile>();
        // mContext is already set here, since onAttach runs before onCreate in the fragment
        // lifecycle.
        getRootFoldersAndEnterIntoTargetIfTargetExist();
    }

    private void getRootFoldersAndEnterIntoTargetIfTargetExist(){
        // The dialog is hidden again in both onFolderContentSuccess and onFolderContentFail.
        CloudFileOpInprogressDialog.showDlg(mContext,true);
        OpRetrieveFolderContent op = new OpRetrieveFolderContent(
                "/apps/\u6d77\u4fe1\u624b\u673a\u4e91", CloudFile.ROOT_FOLDER_TYPE, CloudSpaceFragment.this);
        op.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        
        mView = inflater.inflate(R.layout.cloud_space_cloud, container, false);
        mServerImageBtn = (Button)mView.findViewById(R.id.cloud_image_btn);
        mServerImageBtn.setOnClickListener(onClickListener);

        mServerMusicBtn = (Button)mView.findViewById(R.id.cloud_music_btn);
        mServerMusicBtn.setOnClickListener(onClickListener);

        mServerVideoBtn = (Button)mView.findViewById(R.id.cloud_video_btn);
        mServerVideoBtn.setOnClickListener(onClickListener);

        mServerApplicationBtn = (Button)mView.findViewById(R.id.cloud_application_btn);
        mServerApplicationBtn.setOnClickListener(onClickListener);

        mServerDocBtn = (Button)mView.findViewById(R.id.cloud_doc_btn);
        mServerDocBtn.setOnClickListener(onClickListener);

        mServerAllBtn = (Button)mView.findViewById(R.id.cloud_tf_all);
        mServerAllBtn.setOnClickListener(onClickListener);

        mServerNotesBtn = (Button)mView.findViewById(R.id.cloud_notes_btn);
        mServerNotesBtn.setOnClickListener(onClickListener);

        return mView;
    }

    @Override
    public void onStop() {
        Log.i(TAG,"onStop");
        super.onStop();
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        mContext = a;
    }

    /**
     * Returns the Util type constant for a button, for example cloud_music_btn gives
     * Util.musicType. An id outside the seven registered buttons throws IllegalArgumentException.
     */
    private static String getFileTypeFromButtonId(int buttonId){
        String fileType ;
        switch (buttonId){
            case R.id.cloud_video_btn:
                fileType = Util.videoType;
                break;
            case R.id.cloud_image_btn:
                fileType = Util.pictureType;
                break;
            case R.id.cloud_music_btn:
                fileType = Util.musicType;
                break;
            case R.id.cloud_application_btn:
                fileType = Util.appType;
                break;
            case R.id.cloud_doc_btn:
                fileType = Util.docType;
                break;
            case R.id.cloud_tf_all:
                fileType = Util.allType;
                break;
            case R.id.cloud_notes_btn:
                fileType = Util.noteType;
                break;
            default:
                throw new IllegalArgumentException("Unexcepted buttonID: " +buttonId);
        }
        return fileType;

    }

    private void enterIntoFolder(String fileType) {      

        // Cached roots let the manager open without a network round trip.
        if (!files.isEmpty()) {
           startManager(fileType);
        }
        else{
            // The type is remembered so that onFolderContentSuccess can open it once the roots
            // arrive.
            targetFileType = fileType;
            getRootFoldersAndEnterIntoTargetIfTargetExist();
        }
    }

    /**
     * Returns the first root whose file type equals fileType, ignoring case, or null when the list
     * is null or nothing matches.
     */
    private CloudFile getTargetRoot(String fileType){
        if(files!=null){
            for(CloudFile file:files){
                if(file.getFileType().equalsIgnoreCase(fileType)){
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Login callback that refetches the roots after a successful login and exits the app after a
     * failed one.
     */
    private class RetrieveFolderContentLoginListener implements LoginListener{

		@Override
		public void onLoginSuccess() {
			getRootFoldersAndEnterIntoTargetIfTargetExist();
		}

		@Override
		public void onLoginFail() {
			Util.exitApp(mContext);
		}
    	
    }

    @Override
    public void onFolderContentSuccess(String fileFullPath,
            CloudFolderContent result) {
    	CloudFileOpInprogressDialog.showDlg(mContext,false);
        prepareForFolderContent(result);
        // Opens the category clicked before the roots were loaded; with no pending click, the
        // fetch only fills the cache.
        if(null != targetFileType){
            startManager(targetFileType);
        }

    }

    private void prepareForFolderContent(
            CloudFolderContent result) {
        // Appends every returned file to files without clearing what is already there.
        for (int i = 0; i < result.getFiles().size(); i++) {
            CloudFile f = result.getFiles().get(i);
            files.add(f);
        }
    }

    @Override
    public void onFolderContentFail(String fileFullPath, int errno) {
    	CloudFileOpInprogressDialog.showDlg(mContext,false);
        // 110: the access token is no longer valid
        if (errno == Util.Error_Invalid_Access_Token) {
			// A rejected token shows a non-cancelable alert; its OK button is the only way out,
			// and it logs out and reloads the app.
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT); 
			alertDlg.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.app_name)
				.setMessage(R.string.invalid_access_token).setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancels pending missions, drops the token, removes thumbnails
								// and caches, clears notifications and then reloads the app.
								Controller.instance().cancelAllMissions();
								// logout, reset token
								HiCloud.setToken(null);
								Util.delThumbFolder();
								Utility.deleteShareCache(mContext);
								Utility.deleteCache(mContext);
								// clear all notification
								NotificationManager nm = (NotificationManager) mContext
										.getSystemService(Context.NOTIFICATION_SERVICE);								
								nm.cancelAll();
								Util.reloadApp(mContext);
							}
						}).show();
		}
		else
        {
        	// For any other error the user sees a connection toast, and the pending type is
        	// dropped so that a later successful fetch opens nothing unasked.
        	Util.showMessageToast(mContext, R.string.ERR_FAIL_CONNECT_TO_SERVER);
            if(null != targetFileType){
                targetFileType = null;    }}

    }
    
    private void startManager(String fileType){
        CloudFile targetFolder = getTargetRoot(fileType);
        // With no matching root the cache is cleared, so the next click goes through
        // enterIntoFolder's fetch path again.
        if (null == targetFolder) {
            files.clear();
            Util.showMessageToast(mContext, R.string.ERR_FAIL_CONNECT_TO_SERVER);
        }
        else{
            // The manager receives the chosen root's full path and file type under
            // CloudFileManager's extra keys.
            Intent intent = new Intent();
            Bundle bundle  = new Bundle();
            bundle.putString(CloudFileManager.INTENT_PARA_FILE_PATH, targetFolder.getFullPath());
            bundle.putString(CloudFileManager.INTENT_PARA_FILE_TYPE, targetFolder.getFileType());
            intent.putExtras(bundle);
            intent.setClass(mContext, CloudFileManager.class);
            startActivity(intent);

        }

    }
}
