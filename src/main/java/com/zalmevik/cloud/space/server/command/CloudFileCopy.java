/*
 * Puts the model's current selection on the manager's clipboard tagged as a copy operation, so
 * that a later paste command works from a copy instead of a move; nothing is copied here.
 */
package com.zalmevik.cloud.space.server.command;

import android.util.Log;

import com.zalmevik.cloud.space.server.CloudClipBoard;
import com.zalmevik.cloud.space.server.CloudFileManager;

public class CloudFileCopy implements CloudFileProcess {
	private static final String TAG = "Cloud";
	private CloudFileManager manager;
	
	public CloudFileCopy(CloudFileManager manager) {
		this.manager = manager;
	}

	@Override
	public void handle() {
		Log.d(TAG, "CloudFileCopy::handle is called");
		// 1 marks a copy operation on the clipboard
		manager.getClipBoard().set(manager.getModel().getSelectInfo(),
				CloudClipBoard.CLIPBOARD_OP_COPY);
	}
}
