/*
 * Renames the single selected file or folder through a dialog prefilled with its current name.
 * handle requires exactly one selected entry and passes it to rename, which builds and shows the
 * dialog. OnOK trims the input and validates it with CloudFileNameChecker.checkName. On an error
 * it shows a message dialog whose OK button calls rename again for the same entry. On success it
 * calls model.rename only when the name actually changed.
 */
package com.zalmevik.cloud.space.server.command;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.CloudFileModel;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.cloud.space.server.domain.CloudFile;

import java.util.List;

public class CloudFileRename implements CloudFileProcess {
	private static final String TAG = "Cloud";
	private CloudFileManager manager;
	private CloudFileModel model;
		
	private String getErrTitle(){
		return manager.getString(R.string.ERR_RENAME_TITLE);
	}
	/**
	 * Picks the file or folder title from isFile.
	 */
	private String getRenameTitle(CloudFile file){
		 return (file.isFile())?(manager.getString(R.string.rename_file)):(manager.getString(R.string.rename_folder));
		
	}
	/**
	 * Builds a three-part message: the file or folder label, the current name, and the matching
	 * prompt, separated by blank lines.
	 */
	private String getRenameMsg(CloudFile file){
		 if (file.isFile()){
			 return  manager.getString(R.string.rename_file)+": \n"+
		                file.getName()+"\n\n"+
		                manager.getString(R.string.prompt_input_rename_file_name);
		 }
		 return  manager.getString(R.string.rename_folder)+": \n"+
	                file.getName()+"\n\n"+
	                manager.getString(R.string.prompt_input_rename_folder_name);
		
	}
	
	public CloudFileRename(CloudFileManager manager) {
		this.manager = manager;
		model = manager.getModel();
	}
	
	
	
	@Override
	public void handle() {
		// Both an empty selection and several selected entries end here without a dialog.
		List<CloudFile> fileList = model.getSelectInfo().getFiles();
		if(fileList.size() != 1){
			Log.e(TAG, "more than 1 item selected, rename will not continue");
			return;
		}
		
		rename(fileList.get(0));
	}

	/**
	 * Public and reusable as the re-entry point after a failed check; each call inflates a new
	 * view and prefills the entry's current name, so text the user typed earlier is not kept.
	 */
	public void rename(CloudFile cloudFile){
		View renameAlertView = LayoutInflater.from(manager).inflate(R.layout.rename_alert_dialog_server,null);
		TextView msgTxt = (TextView) renameAlertView.findViewById(R.id.rename_message);
		msgTxt.setText(getRenameMsg(cloudFile));
		EditText renameText = (EditText) renameAlertView.findViewById(R.id.rename_edittext);
		renameText.setText(cloudFile.getName());
		
		AlertDialog.Builder renameDialog = new AlertDialog.Builder(manager, AlertDialog.THEME_HOLO_LIGHT).setTitle(getRenameTitle(cloudFile)).setView(renameAlertView);
		renameDialog.setPositiveButton(R.string.sure, new OnOK(renameText, cloudFile));
		renameDialog.setNegativeButton(R.string.cancel, new OnCancel());
		
		// Not cancelable, so the dialog is dismissed only through its OK or cancel button.
		renameDialog.setCancelable(false);
		renameDialog.show();
		
		// The length limit is attached to the edit field after the dialog is shown.
		Utility.maxLengthFilter(manager, renameText, Util.MAX_CLOUD_FILE_LENGTH);
	}
	
	private final class OnCancel implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {}
	}

	private final class OnOK implements DialogInterface.OnClickListener {
		private final EditText renameText;
		private final CloudFile file;
		
		private OnOK(EditText renameText,CloudFile file){
			super();
			this.renameText = renameText;
			this.file = file;
		}
		@Override
		public void onClick(DialogInterface dialog, int which){
			String modName = renameText.getText().toString();
			modName = modName.trim();
			
			CloudFileNameChecker checker = new CloudFileNameChecker(manager);
			// checkName returns ERR_OK for an unchanged name, so submitting the original text
			// never shows a conflict error.
			int result = checker.checkName(file, modName);
			if (result != CloudFileNameChecker.ERR_OK) {
	            AlertDialog.Builder alertDialog = (new AlertDialog.Builder(manager,AlertDialog.THEME_HOLO_LIGHT));
	            alertDialog.setTitle(getErrTitle());
	            alertDialog.setMessage(checker.getErrMsg(result));

	            DialogInterface.OnClickListener sureListener = new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // Reopens the rename dialog for the same entry instead of returning to the
	                    // error.
	                    rename(file);
	                }
	            };
	            alertDialog.setPositiveButton(R.string.sure, sureListener);
	            alertDialog.setNegativeButton(R.string.cancel, new OnCancel());
	            alertDialog.setCancelable(false);
	            alertDialog.show();
	        } else {
	        	// An unchanged name reaches this branch but does not call the model.
	        	if (!modName.equals(file.getName())) {
					model.rename(file,modName);
	        	}
	        }
		}
	}

}
