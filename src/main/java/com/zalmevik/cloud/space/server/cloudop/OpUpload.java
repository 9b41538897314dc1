/*
 * Uploads one local file, given as a content Uri, into a cloud folder under the file's own name.
 * execute resolves the Uri to a File through the manager's ContentResolver, builds the target path
 * and passes both paths to the controller. handleSuccess and handleFail only notify the listener.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.net.Uri;
import android.util.Log;

import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.cloud.space.server.domain.CloudFile;

import java.io.File;

public class OpUpload extends CloudOp {
	private static final String TAG = "Cloud";

	private CloudFile destFolder;
	private CloudFileManager manager;
	private FileUploadOpListener listener;
	private Uri srcUri;
	public OpUpload(CloudFileManager manager, CloudFile destFolder, Uri srcUri, FileUploadOpListener listener){
		this.destFolder = destFolder;
		this.manager = manager;
		this.srcUri = srcUri;
		this.listener = listener;
	}
	@Override
	public void execute() {
		String msg = "requestFileUpload srcUri is " + srcUri.toString()+ "destFolderId is "+ destFolder.getFullPath();
		Log.d(TAG, msg);
		File sourcefile = Util.getFileFromUri(manager.getContentResolver(),
				srcUri);
		// File.toString() gives the path string the File was created with.
		String sourceFileString = sourcefile.toString();
		String sourceFileName = sourcefile.getName();
		// Joins the folder path and file name, e.g. "/r/Docs" and "a.jpg" give "/r/Docs/a.jpg".
		String targetFileString = destFolder.getFullPath()+"/"+ sourceFileName;

		Controller.instance().requestFileUploadEx(sourceFileString,
				targetFileString);
	}
	@Override
	protected void handleSuccess() {
		listener.onFileUploadSuccess();
		
	}
	@Override
	protected void handleFail() {
		listener.onFileUploadFail();
	}
}
