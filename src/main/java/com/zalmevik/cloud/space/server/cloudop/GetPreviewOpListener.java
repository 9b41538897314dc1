/*
 * Callbacks OpGetPreview invokes; it passes the same file object it was constructed with to both
 * of them.
 */
package com.zalmevik.cloud.space.server.cloudop;

import com.zalmevik.cloud.space.server.domain.CloudFile;

public interface GetPreviewOpListener {
	// 获取预览图成功后调用的方法<br>接收传入文件的新实例
	public abstract void onGetPreviewSuccess(CloudFile file);

	// 获取预览图失败后调用的方法
	public abstract void onGetPreviewFail(CloudFile file);

}
