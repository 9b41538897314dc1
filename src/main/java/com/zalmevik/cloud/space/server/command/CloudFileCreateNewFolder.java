/*
 * Prompts for a new folder name and asks the model to create it in the current folder. handle
 * first enforces the shared per-folder entry limit, then shows a dialog prefilled with a default
 * name made unique against the folder's contents. OnOK trims the input and validates it with
 * CloudFileNameChecker. It then either calls model.mkdir or shows an error dialog whose OK button
 * restarts handle from the beginning.
 */
package com.zalmevik.cloud.space.server.command;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class CloudFileCreateNewFolder implements CloudFileProcess {
	public static String TAG = "Cloud";

	private CloudFileManager manager;
	private CloudFileModel model;

	/**
	 * Uses the same error title string as the rename command.
	 */
	private String getErrTitle() {
		return manager.getString(R.string.ERR_RENAME_TITLE);
	}

	public CloudFileCreateNewFolder(CloudFileManager manager) {
		this.manager = manager;
		this.model = manager.getModel();
	}
	private void doMakeDir(String folderName) {
		model.mkdir(folderName);
	}
	/**
	 * Returns the name unchanged when the folder lacks it; otherwise asks Util.getUniqueFileName
	 * for candidates with suffix 2, 3, and so on, stopping at the first non-null unused one. For
	 * example, if the default name is taken but its index-2 variant is free, the index-2 variant
	 * is returned.
	 */
	private String getFileName(String folderName) {
		String newName = folderName;
		if (!model.contains(folderName))
			return newName;
		for (int i = 2; i < Integer.MAX_VALUE; i++) {
			newName = Util.getUniqueFileName(folderName, i);
			if (newName != null && !model.contains(newName)) {
				break;
			}
		}
		return newName;
	}

	@Override
	public void handle() {
		
		// size + 1 > 1000 means the folder already holds 1000 or more entries, so one more would
		// exceed the limit.
		if (model.getFiles().size() + 1 > MAX_FILE_NUMBER_IN_A_FOLDER){
			Util.showMessageToast(manager,R.string.ERR_EXCEEDS_MAX_FILE_NUMBER_IN_A_FOLDER);
			return;
		}
		
		View newFolderView = LayoutInflater.from(manager).inflate(
				R.layout.create_new_file, null);
		TextView msgTxt = (TextView) newFolderView
				.findViewById(R.id.create_folder_message);
		msgTxt.setText(manager.getString(R.string.prompt_input_new_folder_name));
		EditText filenameText = (EditText) newFolderView
				.findViewById(R.id.create_filename);
		String newName = getFileName(manager
				.getString(R.string.value_default_new_folder_name));
		filenameText.setText(newName);

		AlertDialog.Builder alertDialog = (new AlertDialog.Builder(manager,
				AlertDialog.THEME_HOLO_LIGHT));
		alertDialog.setTitle(R.string.menuItem_create_new_foler).setView(
				newFolderView);
		alertDialog.setPositiveButton(R.string.sure, new OnOK(filenameText,
				null));
		alertDialog.setNegativeButton(R.string.cancel, new OnCancel());
		alertDialog.show();
		
		// The length limit is attached to the edit field after the dialog is shown.
		Utility.maxLengthFilter(manager, filenameText, Util.MAX_CLOUD_FILE_LENGTH);
	
	}

	private final class OnCancel implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	private final class OnOK implements DialogInterface.OnClickListener {
		private final EditText folderNameText;

		private OnOK(EditText filenameText, CloudFile file) {
			super();
			this.folderNameText = filenameText;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Trimming first means a name of only spaces reaches the checker as empty and is
			// reported as a missing folder name.
			String folderName = folderNameText.getText().toString();
			folderName = folderName.trim();

			CloudFileNameChecker checker = new CloudFileNameChecker(manager);
			int result = checker.checkFolderName(folderName);
			if (result != CloudFileNameChecker.ERR_OK) {
				AlertDialog.Builder alertDialog = (new AlertDialog.Builder(
						manager, AlertDialog.THEME_HOLO_LIGHT));
				alertDialog.setTitle(getErrTitle());
				alertDialog.setMessage(checker.getErrMsg(result));

				// Pressing OK on the error dialog reruns handle, which inflates a fresh dialog
				// with a newly computed default name, so the rejected text is not kept; the entry
				// limit is checked again too.
				DialogInterface.OnClickListener sureListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CloudFileCreateNewFolder.this.handle();
					}
				};
				alertDialog.setPositiveButton(R.string.sure, sureListener);
				alertDialog.setNegativeButton(R.string.cancel, new OnCancel());
				alertDialog.setCancelable(false);
				alertDialog.show();
			} else {
				// Only reached when the checker returned ERR_OK, so the name is non-empty, has no
				// forbidden character and is not already in the folder.
				doMakeDir(folderName);
			}
		}
	}
}
