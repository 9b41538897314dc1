/*
 * Pastes the clipboard contents into the current folder through the model after two guards. If any
 * clipboard entry's name already exists in the folder, a conflict toast is shown and nothing is
 * pasted. If the combined count would pass the shared entry limit, a limit toast is shown instead.
 */
package com.zalmevik.cloud.space.server.command;

import android.util.Log;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.cloud.space.server.domain.CloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFileMultiSelectionInfo;

import java.util.List;

public class CloudFilePaste implements CloudFileProcess {
	private static final String TAG = "Cloud";
	private CloudFileManager manager;
	
	public CloudFilePaste(CloudFileManager manager) {
		this.manager = manager;
	}

	@Override
	public void handle() {
	Log.d(TAG, "CloudFilePaste::handle is called");
		CloudFileMultiSelectionInfo clipBoardMultiSelectionInfo = manager
				.getClipBoard().getContent();
		
		boolean conflictFlg = false;
		
		if (clipBoardMultiSelectionInfo == null
				|| clipBoardMultiSelectionInfo.getFiles().isEmpty()) {
			return;
		}
		List<CloudFile> clipBoardFileList = clipBoardMultiSelectionInfo.getFiles();
		
		// The scan stops at the first clipboard name already present in the current folder.
		for (CloudFile con : clipBoardFileList) {
			
			if (manager.getModel().contains(con.getName())) {
				conflictFlg = true;
				break;
			}
		}
		
		if(conflictFlg){
			Util.showMessageToast(manager, R.string.ERR_FILENAME_CONFLICT);
			return;
		}else{
			// For example, 5 clipboard entries into a folder holding 996 gives 1001 > 1000, so the
			// paste is refused.
			if (clipBoardFileList.size() + manager.getModel().getFiles().size() > MAX_FILE_NUMBER_IN_A_FOLDER){
				Util.showMessageToast(manager,R.string.ERR_EXCEEDS_MAX_FILE_NUMBER_IN_A_FOLDER);
				return;
			}
			manager.getModel().paste();
		}
	}
}
