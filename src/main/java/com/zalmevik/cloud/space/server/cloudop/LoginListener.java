/*
 * Callbacks without arguments that OpLogin uses to report the OAuth login outcome.
 */
package com.zalmevik.cloud.space.server.cloudop;

public interface LoginListener {
	
	// 登录成功后调用的方法<br>处理登录成功后的操作
	public abstract void onLoginSuccess();

	// 登录失败后调用的方法<br>处理登录失败后的操作
	public abstract void onLoginFail();

}
