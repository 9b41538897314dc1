/*
 * Button handler that passes the pressed view to the manager's showPopMenu.
 */
package com.zalmevik.cloud.space.server.command;

import android.view.View;

import com.zalmevik.cloud.space.server.CloudFileManager;

public class CloudFileMoreButton implements CloudButtonProcess {
	private CloudFileManager manager;
	public CloudFileMoreButton(CloudFileManager mgr){
		this.manager = mgr;
	}
	@Override
	public void handle(View view) {
		manager.showPopMenu(view);
	}

}
