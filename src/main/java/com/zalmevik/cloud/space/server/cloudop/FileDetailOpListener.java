/*
 * Callback pair through which a file-detail lookup reports either the fetched CloudFileDetail or a
 * failure with no data.
 */
package com.zalmevik.cloud.space.server.cloudop;

import com.zalmevik.cloud.space.server.domain.CloudFileDetail;

public interface FileDetailOpListener {

	/** 获取文件详情成功调用的方法<br>接收调用后的文件信息*/
	public abstract void onFileDetailSuccess(CloudFileDetail file);

	/** 获取文件详情失败调用的方法*/
	public abstract void onFileDetailFail();

}
