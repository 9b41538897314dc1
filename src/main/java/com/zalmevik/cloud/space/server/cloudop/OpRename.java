/*
 * Renames a cloud file by asking the controller to change its full path to a new path in the same
 * parent folder. The constructor builds that path and an inner monitor. The monitor turns status 2
 * into SUCCESS or FAIL via notifyResult, and the handlers pass the outcome to the listener.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.util.Log;

import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.domain.CloudFile;

public class OpRename extends CloudOp {
	private static final String TAG = "Cloud";

	private String newName;
	private CloudFile file;
	private RenameFileMonitor monitor;
	private RenameOpListener listener;
	public OpRename(CloudFile file, String newName, RenameOpListener listener){
		this.listener = listener;
		// newName holds a full path, not the bare name: parent "/r/Docs" with "b.txt" gives
		// "/r/Docs/b.txt", and that full path is what onRenameSuccess receives.
		this.newName = file.getParentFolder() + "/" + newName;
		this.file = file;
		this.monitor = new RenameFileMonitor(Controller.instance());
	}
	
	@Override
	public void execute() {
		String msg = "requestEditCloudContent: fileId is " + file.getFullPath()
				+ " newName is " + newName;
		Log.d(TAG, "requestEditCloudContent " + msg);

		Controller.instance().requestEditCloudContent(file.getFullPath(), newName, monitor);
	}

	@Override
	protected void handleSuccess() {
		listener.onRenameSuccess(file, newName);
	}
	@Override
	protected void handleFail() {
		listener.onRenameFail(file);
	}
	private final class RenameFileMonitor extends Controller.MonitorCommandEditCloudContent {
		public RenameFileMonitor(Controller mController) {
			// The qualified super call supplies the enclosing Controller that the inner
			// MonitorCommandEditCloudContent class needs.
			mController.super();
		}

		@Override
		public void onStatusChanged(int id, int status){
			Log.w("onStatusChanged", "id==" + id);
			if (status == 2) {
				if (isSuccess()) {
					OpRename.this.notifyResult(SUCCESS);
				} else {
					OpRename.this.notifyResult(FAIL);
				}
			}

		}
		
	}
}
