/*
 * Deletes one cloud file or folder by its full path and tells a listener whether it worked.
 * execute wraps the path in a one-element list for the controller's delete call. The anonymous
 * monitor reports SUCCESS or FAIL through notifyResult once status 2 arrives. The handlers forward
 * only the file, never an error code.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.util.Log;

import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.domain.CloudFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OpRemove extends CloudOp {
	private static final String TAG = "Cloud";
	private CloudFile file;
	private FileRemoveOpListener listener;
	/**
	 * Built when the op is constructed; requireNonNull throws NullPointerException right then if
	 * Controller.instance() returns null.
	 */
	private Controller.MonitorCommandFileRemove monitor = Objects.requireNonNull(Controller.instance()).new MonitorCommandFileRemove() {
		@Override
		public void onStatusChanged(int id, int status) {
			Log.w("onStatusChanged", "id==" + id);
			if (status == 2) {
				if (isSuccess()) {
					OpRemove.this.notifyResult(SUCCESS);
				} else {
					OpRemove.this.notifyResult(FAIL);
				}
			}
		}		
	};
	public OpRemove(CloudFile file, FileRemoveOpListener listener){
		this.file = file;
		this.listener = listener;
	}
	@Override
	public void execute() {
		String msg = "requestDeleteCloudContent fileId is " + file.getFullPath();
		Log.d(TAG, msg);
		List<String> fileIds = new ArrayList<String>();
		fileIds.add(file.getFullPath());

		Controller.instance().requestDeleteCloudContent(fileIds, monitor);

	}
	@Override
	protected void handleSuccess() {
		listener.onFileRemoveSuccess(file);
	}
	@Override
	protected void handleFail() {
		listener.onFileRemoveFail();
	}

}
