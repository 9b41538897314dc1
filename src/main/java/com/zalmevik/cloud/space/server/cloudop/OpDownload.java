/*
 * Download operation: execute logs the file's full path and its download URL, then passes both to
 * Controller.requestFileDownloadEx and returns at once. handleSuccess hands the original CloudFile
 * to the listener, and handleFail reports failure with no data.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.util.Log;

import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.domain.CloudFile;

public class OpDownload extends CloudOp{

	private static final String TAG = "Cloud";
	private CloudFile file;
	private FileDownloadOpListener listener;

	/**
	 * Both handlers dereference the listener without a null check, so it must be non-null.
	 */
	public OpDownload(CloudFile file, FileDownloadOpListener listener) {
		this.file = file;
		this.listener = listener;
	}

	@Override
	public void execute() {
		/****
		 * *此处可将下载文件路径修改在此处
		 */
		String downloadFullPath = file.getDownloadUrl();
		String msg = "requestFileDownload sourceFullPath is "
				+ file.getFullPath() + " targetUrl is " + downloadFullPath;
		Log.d(TAG, msg);
				
		Controller.instance().requestFileDownloadEx(file.getFullPath(),
				downloadFullPath);
	
	}
	
	@Override
	protected void handleSuccess() {
		listener.onFileDownloadSuccess(file);
	}

	@Override
	protected void handleFail() {
		listener.onFileDownloadFail();
	}
}
