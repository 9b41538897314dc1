/*
 * Command that logs the call and asks the model to share the currently selected entries.
 */
package com.zalmevik.cloud.space.server.command;

import android.util.Log;

import com.zalmevik.cloud.space.server.CloudFileManager;

public class CloudFileShare implements CloudFileProcess {
	private static final String TAG = "Cloud";
	private CloudFileManager manager;
	
	public CloudFileShare(CloudFileManager manager) {
		this.manager = manager;
	}
	@Override
	public void handle() {
	Log.d(TAG, "CloudFileShare::handle is called");
		manager.getModel().shareSelected();
	}

}
