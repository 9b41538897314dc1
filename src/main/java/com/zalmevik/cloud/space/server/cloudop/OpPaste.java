/*
 * Copies or moves one cloud file into a destination folder: execute builds a single from/to pair,
 * from the file's full path to destId + "/" + its name, and passes it with the op code to
 * Controller.requestOperateCloudContent. A PasteFileMonitor posts SUCCESS or FAIL through
 * CloudOp's handler on completion. On success a copy produces a new SimpleCloudFile at the
 * destination, while any other op renames the original object. Failure returns the original file,
 * and srcId is only logged.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.util.Log;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.CloudClipBoard;
import com.zalmevik.cloud.space.server.SimpleCloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFile;

import java.util.ArrayList;
import java.util.List;

public class OpPaste extends CloudOp{

	private static final String TAG = "Cloud";

	private PasteOpListener listener;
	private PasteFileMonitor monitor;

	private int op;
	private String srcId;
	private String destId;
	private CloudFile file;

	public OpPaste(OpPasteParameter parameterObject, PasteOpListener listener) {
		this.listener = listener;
		this.op = parameterObject.op;
		this.srcId = parameterObject.srcId;
		this.destId = parameterObject.destId;
		this.file = parameterObject.file;
		this.monitor = new PasteFileMonitor(Controller.instance());
	}

	@Override
	public void execute() {
		String msg = "requestOperateCloudConten: fileId is " + file.getFullPath()
				+ " srcId is " + srcId + " destId is " + destId + "ObjType is "
				+ file.getObjType();
		Log.d(TAG, msg);

		List<BaiduPCSActionInfo.PCSFileFromToInfo> fileList = new ArrayList<BaiduPCSActionInfo.PCSFileFromToInfo>();
		BaiduPCSActionInfo.PCSFileFromToInfo fileFromToInfo = new BaiduPCSActionInfo.PCSFileFromToInfo();
		fileFromToInfo.from = file.getFullPath();
		// E.g. destId "/a/b" and name "x.txt" give "/a/b/x.txt".
		fileFromToInfo.to = destId +"/"+ file.getName();

        fileList.add(fileFromToInfo);
		Controller.instance().requestOperateCloudContent(op, fileList, monitor);
	}

	@Override
	protected void handleSuccess() {
		CloudFile newFile = file;
		// A copy (op 1) is a new file at the destination; a cut moves the original entry there.
		if (op == CloudClipBoard.CLIPBOARD_OP_COPY) {// copy
			// getSize must be a numeric string, or Long.parseLong throws NumberFormatException
			// before the listener is called.
			newFile = new SimpleCloudFile(destId +"/"+ file.getName(),
					file.getFileType(), file.getObjType(),
					Long.parseLong(file.getSize()), 0L);
		} else {
			// setName receives the full destination path, built the same way as the "to" path in
			// execute.
			file.setName(destId + "/" + file.getName());
		}

		listener.onPasteSuccess(newFile);
	}

	@Override
	protected void handleFail() {
		listener.onPasteFail(file);
	}

	private final class PasteFileMonitor extends Controller.MonitorCommandOperateCloudContent 
	{
		public PasteFileMonitor(Controller mController) {
			// The qualified super call binds this inner-class monitor to the given Controller
			// instance.
			mController.super();
		}

		@Override
		public void onStatusChanged(int id, int newStatus) {
	        Log.w("onStatusChanged", "id==" + id);
			switch (newStatus) {
			case 2: // 命令执行完成
				if(isSuccess()) {
					OpPaste.this.notifyResult(SUCCESS);
				}
				else {
					OpPaste.this.notifyResult(FAIL);
				}
                break;
            default:
                // do nothing;
			}
		}	
	}
}
