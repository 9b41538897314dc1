/*
 * Command that logs the call and asks the model to reload the current folder's listing from the
 * server.
 */
package com.zalmevik.cloud.space.server.command;

import android.util.Log;

import com.zalmevik.cloud.space.server.CloudFileManager;

public class CloudFileRefresh implements CloudFileProcess {
	private static final String TAG = "Cloud";
	private CloudFileManager manager;
	
	public CloudFileRefresh(CloudFileManager manager) {
		this.manager = manager;
	}
	@Override
	public void handle() {
	Log.d(TAG, "CloudFileRefresh::handle is called");
		manager.getModel().refreshCurrentFolderContentFromServer();
	}

}
