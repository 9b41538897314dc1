/*
 * Fetches a thumbnail for a SimpleCloudFile into its local thumbnail path and skips the request
 * when that local file already exists. The monitor is an inner instance bound to the Controller
 * singleton and watches the command. On completion, success posts SUCCESS through CloudOp's
 * handler, while a failure re-runs execute up to three times before posting FAIL.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.util.Log;

import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.SimpleCloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFile;

import java.io.File;
import java.util.Objects;

public class OpGetPreview extends CloudOp{

	private static final String TAG = "Cloud";
	private SimpleCloudFile file;
	private GetPreviewOpListener listener;

	public OpGetPreview(CloudFile file, GetPreviewOpListener listener) {
		// The cast means that passing any other CloudFile subtype throws ClassCastException here.
		this.file = (SimpleCloudFile) file;
		this.listener = listener;
	}

	@Override
	public void execute() {
		File fileDir = new File(file.getThumbLocalUrl());
		// When the thumbnail file already exists, nothing is requested and no listener callback
		// follows.
		if (!fileDir.exists()) {
			String msg = "requestGetThumbnail: FullPath is "
					+ file.getFullPath() + " localUrl is "
					+ file.getThumbLocalUrl();
			Log.d(TAG, msg);

			Controller.instance().requestGetThumbnail(file.getFullPath(), 100,
					96, 96, file.getThumbLocalUrl(), monitor);
		}
	}
	
	@Override
	protected void handleSuccess() {
		listener.onGetPreviewSuccess(file);
	}

	@Override
	protected void handleFail() {
		listener.onGetPreviewFail(file);
	}

	private Controller.MonitorCommandGetThumbnail monitor = Objects.requireNonNull(Controller.instance()).new MonitorCommandGetThumbnail() {

		int retryCount = 0;

		@Override
		public void onStatusChanged(int id, int newStatus) {
            Log.w("onStatusChanged", "id==" + id);
			switch (newStatus) {
			case 2: // 命令执行完成
				if (isSuccess()) {
					OpGetPreview.this.notifyResult(SUCCESS);
				} else {
					// The post-increment compares before counting: failures seen at counts 0, 1
					// and 2 retry, and the failure at count 3 posts FAIL, so there are at most
					// four attempts in all.
					if(retryCount++ < 3)
					{
						OpGetPreview.this.execute();
					}
					else
					{
						OpGetPreview.this.notifyResult(FAIL);
					}
				}
				break;
			default:
				// do nothing;

			}
		}
	};
}
