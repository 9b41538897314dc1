/*
 * Callbacks OpDownload invokes through CloudOp's handler; success receives the same CloudFile that
 * was requested.
 */
package com.zalmevik.cloud.space.server.cloudop;

import com.zalmevik.cloud.space.server.domain.CloudFile;

public interface FileDownloadOpListener {
	/** 下载文件成功调用的方法 */
	public abstract void onFileDownloadSuccess(CloudFile file);

	/** 下载文件失败调用的方法 */
	public abstract void onFileDownloadFail();

}
