/*
 * Command that switches the manager to its task manager view when handled.
 */
package com.zalmevik.cloud.space.server.command;

import com.zalmevik.cloud.space.server.CloudFileManager;

public class CloudFileGoToTaskManager implements CloudFileProcess {
	private CloudFileManager manager;

	public CloudFileGoToTaskManager(CloudFileManager manager) {
		this.manager = manager;
		manager.getModel();
	}
	@Override
	public void handle() {
		manager.gotoTaskManager();
	}
}
