/*
 * Logs out: execute cancels all Controller missions, takes the token from HiCloud and, if one is
 * available, calls BaiduOAuth.logout on a new thread, posting SUCCESS or FAIL through CloudOp's
 * handler. Both outcomes clear the HiCloud token and delete the thumbnail folder, the share cache
 * and the general cache. Success also cancels all notifications before the LogoutListener, if
 * present, is told.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.app.NotificationManager;
import android.content.Context;

import com.baidu.oauth.BaiduOAuth;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.TokenInfo;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.Util;

public class OpLogout extends CloudOp{
	
	private LogoutListener listener;

	private Context mContext = null;

	/**
	 * Static, so the value is shared across instances; a missing or empty token in HiCloud leaves
	 * any previously stored value in place.
	 */
	private static String mToken = null;

	public OpLogout(Context context, LogoutListener listener) {
		mContext = context;
		this.listener = listener;

	}
	
	@Override
	public void execute() {
		Controller.instance().cancelAllMissions();
			
		TokenInfo info = HiCloud.getToken();
		if(info != null && info.token != null && info.token.length() != 0) {
			mToken = info.token;
		}
		
		if (mToken == null) {
			notifyResult(FAIL);
		}
		else {
			Thread workThread = new Thread(new Runnable() {

				@Override
				public void run() {
					BaiduOAuth oauth = new BaiduOAuth();
					boolean ret = false;
					if(mToken != null) {
						ret = oauth.logout(mToken);
					}
					if(ret) {
						notifyResult(SUCCESS);
						// Cleared only after a successful logout, so after a failed one the value
						// is kept.
						mToken = null;
					}
					else {
						notifyResult(FAIL);
					}
				}});
			workThread.start();
		}
	
	}
	
	@Override
	protected void handleSuccess() {
		HiCloud.setToken(null);
		Util.delThumbFolder();
		Utility.deleteShareCache(mContext);
		Utility.deleteCache(mContext);
		((NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		if(listener != null) {
			listener.onLogoutSuccess();
		}
	}

	@Override
	protected void handleFail() {
		HiCloud.setToken(null);
		Util.delThumbFolder();
		Utility.deleteShareCache(mContext);
		Utility.deleteCache(mContext);
		
		if(listener != null) {
			listener.onLogoutFail();
		}
	}
}
