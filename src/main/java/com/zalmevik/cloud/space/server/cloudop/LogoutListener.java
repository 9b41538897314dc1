/*
 * Callbacks without arguments that OpLogout invokes after clearing the local token and caches.
 */
package com.zalmevik.cloud.space.server.cloudop;

public interface LogoutListener {
	
	// 账户登出成功后调用的方法<br>处理登出成功后的操作
	public abstract void onLogoutSuccess();

	// 账户登出失败后调用的方法<br>处理登出失败后的操作
	public abstract void onLogoutFail();

}
