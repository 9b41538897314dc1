/*
 * Shows a confirmation dialog with a delete message and title. Only the OK button tells the model
 * to remove the selected entries, and cancel closes the dialog without any action.
 */
package com.zalmevik.cloud.space.server.command;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.CloudFileManager;

public class CloudFileDelete implements CloudFileProcess {
	private CloudFileManager manager;

	public CloudFileDelete(CloudFileManager manager) {
		this.manager = manager;
	}

	@Override
	public void handle() {
		String msg = manager.getResources().getString(
				R.string.CLOUD_OP_DELETE_CONFORM);
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(manager,
				AlertDialog.THEME_HOLO_LIGHT);
		View detailView = LayoutInflater.from(manager).inflate(
				R.layout.file_delete_diag, null);
		TextView msgTxt = (TextView) detailView
				.findViewById(R.id.diag_delete);
		msgTxt.setText(msg);
		mBuilder.setView(detailView);
		mBuilder.setTitle(R.string.CLOUD_OP_DELETE_TITLE)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The selection is read from the model at the moment OK is pressed, not
						// when the dialog was opened.
						manager.getModel().removeSelected();
					}
				}).setNegativeButton(android.R.string.cancel, null)
				.create();
		mBuilder.show();
	}
}
