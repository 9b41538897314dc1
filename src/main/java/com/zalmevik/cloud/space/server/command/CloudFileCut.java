/*
 * Puts the model's current selection on the manager's clipboard tagged as a cut operation, so that
 * a later paste command moves the entries; nothing is removed here.
 */
package com.zalmevik.cloud.space.server.command;

import android.util.Log;

import com.zalmevik.cloud.space.server.CloudClipBoard;
import com.zalmevik.cloud.space.server.CloudFileManager;

public class CloudFileCut implements CloudFileProcess {
	private static final String TAG = "Cloud";
	private CloudFileManager manager;
	
	public CloudFileCut(CloudFileManager manager) {
		this.manager = manager;
	}

	@Override
	public void handle() {
		Log.d(TAG, "CloudFileCut::handle is called");
		// 0 marks a cut operation on the clipboard
		manager.getClipBoard().set(manager.getModel().getSelectInfo(),
				CloudClipBoard.CLIPBOARD_OP_CUT);
	}
}
