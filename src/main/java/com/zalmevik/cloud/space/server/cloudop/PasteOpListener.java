/*
 * Paste outcome callbacks; both report the affected file.
 */
package com.zalmevik.cloud.space.server.cloudop;

import com.zalmevik.cloud.space.server.domain.CloudFile;

public interface PasteOpListener {
	public void onPasteSuccess(CloudFile file);
	public void onPasteFail(CloudFile file);
}
