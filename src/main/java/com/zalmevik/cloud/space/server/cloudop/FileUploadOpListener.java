/*
 * Success and failure callbacks for a file upload, both without arguments.
 */
package com.zalmevik.cloud.space.server.cloudop;

public interface FileUploadOpListener {
	/** 上传文件成功后调用的方法*/
	public abstract void onFileUploadSuccess();

	/** 上传文件失败后调用的方法 */
	public abstract void onFileUploadFail();

}
