/*
 * Callbacks OpMkDir invokes; failure receives the monitor's error code parsed as an int, or -1
 * when there is none.
 */
package com.zalmevik.cloud.space.server.cloudop;

import com.zalmevik.cloud.space.server.domain.CloudFile;

public interface MkDirOpListener {
	/** 新建文件夹成功后调用的方法<br>接收新建文件夹的文件信息实例*/
	public abstract void onMkDirSuccess(CloudFile newFolder);

	/** 新建文件夹失败后调用的方法，接收服务器可能返回失败的错误码*/
	public abstract void onMkDirFail(int errorCode);

}
