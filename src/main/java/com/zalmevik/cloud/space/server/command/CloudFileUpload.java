/*
 * Uploads the manager's pending content URIs into the current folder. It first enforces the shared
 * entry limit, and exceeding it ends the screen with a message. URIs whose file name already
 * exists in the folder are then dropped from the manager's list before the model's upload runs. If
 * every URI is a duplicate, only a toast is shown.
 */
package com.zalmevik.cloud.space.server.command;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.CloudFileModel;
import com.zalmevik.cloud.space.server.Util;

import java.util.ArrayList;
import java.util.List;

public class CloudFileUpload implements CloudFileProcess {
	private static final String TAG = "Cloud";
	private CloudFileManager manager;
	
	public CloudFileUpload(CloudFileManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void handle() {
	Log.d(TAG, "CloudFileUpload::handle is called");
		List<Uri> uriList = manager.getUploadUriList();
		CloudFileModel model = manager.getModel();
		
		Boolean sameFileNameExist = false;
		List<Uri> removeUriList = new ArrayList<>();
		for (Uri uri : uriList) {
			String name = Utility.getContentFileName(manager, uri);
			// The whole list is counted on each pass; for example, 3 URIs into a folder of 998
			// gives 1001 > 1000, so showMessageAndFinish runs and nothing is uploaded.
			if (uriList.size() + manager.getModel().getFiles().size() > MAX_FILE_NUMBER_IN_A_FOLDER) {
				Util.showMessageAndFinish(manager,R.string.ERR_EXCEEDS_MAX_FILE_NUMBER_IN_A_FOLDER);
				return;
			}
			if (model.contains(name)) {
				removeUriList.add(uri);
				sameFileNameExist = true;
			}
		}
		if (sameFileNameExist){
			// When every URI is a duplicate, the toast reports that the file already exists and no
			// upload starts.
			if (removeUriList.size() == (manager).getUploadUriList().size()){
				Toast.makeText(manager, manager.getString(R.string.file_is_already_exist), Toast.LENGTH_SHORT).show();
				return;
			}else{
				Toast.makeText(manager, manager.getString(R.string.filter_support_same_name), Toast.LENGTH_SHORT).show();
			}
		}
		// An empty URI list also makes both sizes 0, so no upload is started in that case either.
		if (removeUriList.size() != manager.getUploadUriList().size()) {
			for (Uri uri : removeUriList) {
				manager.removeUri(uri);
			}
			model.upload();
		}
		
	}

}
