/*
 * Filters the current selection down to the files that can be downloaded, checks local free space,
 * reports what was skipped and then starts the model's download. Storage availability is checked
 * first when the download path is external. Folders, files already present at their download path
 * and files with overlong names are removed from the selection info in place. Only the sizes of
 * the remaining files count toward the space check.
 */
package com.zalmevik.cloud.space.server.command;

import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.SimpleCloudFileMultiSelectionInfo;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.cloud.space.server.domain.CloudFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFileDownload implements CloudFileProcess {
	private CloudFileManager manager;

	public CloudFileDownload(CloudFileManager manager) {
		this.manager = manager;
		manager.getModel();
	}
	@Override
	public void handle() {
		
		// When downloads go to external storage and it is not available, nothing else is checked.
		if (Utility.getCloudDownloadStoragePath(manager) == Utility.CLOUD_DOWNLOAD_PATH_EXTERNAL_STORAGE
				&&!Util.isExternalStorageAvailable()) {
			Util.showMessageToast(manager, R.string.sdcard_storage_unavailable);
			return;
		}

		SimpleCloudFileMultiSelectionInfo content = manager.getModel().getSelectInfo();
		if (content == null || content.getFiles().isEmpty()) {
			return;
		}
		List<CloudFile> cloudFileList = content.getFiles();
		// These flags go from -1 to 1 once any folder or any file has been seen in the selection.
		int folderflg = -1;
		int fileflg = -1;
		long downloadFileSize = 0;
		Boolean sameFileNameExist = false;
		Boolean longFileNameExist = false;
		List<CloudFile> removeFiles = new ArrayList<>();
		for (CloudFile cloudFile : cloudFileList) {
			if (cloudFile.isFile()) {
				fileflg = 1;
				if (new File(cloudFile.getDownloadUrl()).exists()){
					sameFileNameExist = true;
					removeFiles.add(cloudFile);
				}else if (Utility.calculateLength(cloudFile.getName()) > Util.MAX_CLOUD_FILE_LENGTH){
					longFileNameExist = true;
					removeFiles.add(cloudFile);
				}else {
					// getSize must hold a decimal number, because Long.parseLong throws on
					// anything else.
					downloadFileSize += Long.parseLong(cloudFile.getSize());
				}
			} else {
				folderflg = 1;
				removeFiles.add(cloudFile);
			}
		}
		
		// Removal happens after the scan so the list being iterated is not changed during the
		// loop.
		for (CloudFile cloudFile : removeFiles) {
			content.removeItem(cloudFile);
		}

		long localAvailSize = Utility.getAvailableAnySpace(Util.getLocalStorageRoot());
		Utility.i("Cloud", "downloadFileSize:"+downloadFileSize+", localAvailSize:"+localAvailSize);
		

		// keep at least 1 MB of local storage free after the download
		long spaceLeft = localAvailSize - downloadFileSize - 1048576L;
		Utility.i("Cloud", "temp:"+spaceLeft);
		if (spaceLeft < 0) {
			if (Utility.getCloudDownloadStoragePath(manager) == Utility.CLOUD_DOWNLOAD_PATH_EXTERNAL_STORAGE) {
				Util.showMessageToast(manager, R.string.NO_ENOUGH_SPACE_IN_SDCARD);
			} else {
				Util.showMessageToast(manager, R.string.NO_ENOUGH_SPACE_IN_LOCAL);
			}
		} else {
			String hintText = "";
			// A selection made only of folders shows a single toast and downloads nothing.
			if (folderflg == 1 && fileflg != 1) {
				Toast.makeText(manager,
						manager.getString(R.string.not_support_folder_download),
						Toast.LENGTH_SHORT).show();
				return;
			} else if (folderflg == 1 && fileflg == 1) {
				hintText = manager
						.getString(R.string.filter_support_folder_share) + "\n";
			}
			if (sameFileNameExist){
		    	hintText = hintText + manager.getString(R.string.filter_support_same_name)+ "\n";
		    }
			if (longFileNameExist){
				hintText = hintText + manager.getString(R.string.filter_support_long_name)+ "\n";
		    }
			// The substring call drops the trailing newline added after the last hint line.
			if (hintText != null && hintText.length() != 0) {
				Toast.makeText(manager,
						hintText.substring(0, hintText.length() - 1),
						Toast.LENGTH_SHORT).show();
			}
			// If every selected item was filtered out, no download is started.
			if (content.getFileCount() != 0) {
				manager.getModel().download();
			}
		}
	}
}
