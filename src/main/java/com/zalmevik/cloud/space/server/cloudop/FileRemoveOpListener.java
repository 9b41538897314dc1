/*
 * Callback pair for a file removal: success hands back the removed CloudFile, and failure carries
 * no data.
 */
package com.zalmevik.cloud.space.server.cloudop;

import com.zalmevik.cloud.space.server.domain.CloudFile;

public interface FileRemoveOpListener {
	/** 删除文件成功调用的方法<br>接收被删除的文件信息 */
	public abstract void onFileRemoveSuccess(CloudFile file);

	/** 删除文件失败后调用的方法<br>接口调用者可以处理 */
	public abstract void onFileRemoveFail();

}
