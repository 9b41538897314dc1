/*
 * Creates a folder named newFolderName under srcFolder: execute sends the joined path to
 * Controller.requestCreateFolder with a MkDirOpMonitor, whose completion status posts SUCCESS or
 * FAIL through CloudOp's handler. On success it builds a SimpleCloudFile for the new path, with
 * the parent's file type, the folder object type and zero for both long values, and hands it to
 * the listener. On failure it parses the monitor's error code string to an int.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.util.Log;

import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.SimpleCloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFile;

public class OpMkDir extends CloudOp{

	private static final String TAG = "Cloud";
	private CloudFile srcFolder;
	private String newFolderName;
	private CloudFile newFolder;
	private MkDirOpListener listener;
	private MkDirOpMonitor monitor;

	public OpMkDir(CloudFile srcFolder,String newFolderName,MkDirOpListener listener) {
		this.listener = listener;
		this.srcFolder = srcFolder;
		this.newFolderName = newFolderName;
		this.monitor = new MkDirOpMonitor(Controller.instance());
	}

	@Override
	public void execute() {		
		String msg = "requestCreateFolder: srcFolderId is " + srcFolder.getFullPath()
				+ "folderName is " + newFolderName;
		Log.d(TAG, msg);
		// The path is parent + "/" + name, e.g. "/apps" and "docs" give "/apps/docs";
		// handleSuccess rebuilds the same string.
		Controller.instance().requestCreateFolder(srcFolder.getFullPath()+"/"+newFolderName, monitor);
	}
	
	@Override
	protected void handleSuccess() {
		Log.i(TAG, "Mkdir succeeded");
		newFolder = new SimpleCloudFile(srcFolder.getFullPath()+"/"+newFolderName,
										srcFolder.getFileType(), CloudFile.OBJECT_TYPE_FOLDER, 0L, 0L);
		listener.onMkDirSuccess(newFolder);
	}

	@Override
	protected void handleFail() {
		Log.e(TAG, "Mkdir failed");
		// A null code maps to -1; a non-numeric code throws NumberFormatException before the
		// listener is called.
		int errorCode = monitor.getErrorCode() == null ? -1 : Integer
				.parseInt(monitor.getErrorCode());
		listener.onMkDirFail(errorCode);
	}
	
	private final class MkDirOpMonitor extends
	Controller.MonitorCommandFileMkdir {
		public MkDirOpMonitor(Controller mController) {
			// The qualified super call binds this inner-class monitor to the given Controller
			// instance.
			mController.super();
		}

		@Override
		public void onStatusChanged(int id, int newStatus) {
            Log.w("onStatusChanged", "id==" + id);
			switch (newStatus) {
			case 2: // 命令执行完成
				if (isSuccess()) {
					OpMkDir.this.notifyResult(SUCCESS);
				} else {
					OpMkDir.this.notifyResult(FAIL);
				}
				break;
			default:
				// do nothing;

			}
		}
	}
}
