/*
 * Rename outcome; newName arrives as the full new path.
 */
package com.zalmevik.cloud.space.server.cloudop;

import com.zalmevik.cloud.space.server.domain.CloudFile;

public interface RenameOpListener {
	public void onRenameSuccess(CloudFile file, String newName);
	public void onRenameFail(CloudFile file);
}
