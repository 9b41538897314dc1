/*
 * Shows the given upload button and wires it to a CloudFileUpload command only when the manager is
 * in upload mode; otherwise it removes the button from the layout.
 */
package com.zalmevik.cloud.space.server.view.button;

import android.view.View;

import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.command.CloudFileUpload;

public class UploadButton {
	CloudFileManager manager;
	View button;

	public UploadButton(CloudFileManager manager, View button) {
		this.manager = manager;
		this.button = button;
		init();
	}

	private void init() {
		// View.GONE also frees the button's layout space. No listener is attached in that case, so
		// a gone button has no action.
		if (!manager.isForUploadFile()) {
			button.setVisibility(View.GONE);
		} else {
			button.setOnClickListener(new ButtonClick(new CloudFileUpload(
					manager)));
		}
	}

}
