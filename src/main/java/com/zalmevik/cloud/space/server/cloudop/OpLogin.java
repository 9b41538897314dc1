/*
 * Logs in through BaiduOAuth: execute starts the OAuth flow with the API key, and the OAuth
 * callbacks decide the result. On completion it builds a TokenInfo with an adjusted expiry, stores
 * it in HiCloud, resets the Controller and records the account in Preferences as the recent
 * account. An exception, a cancellation or a token without a usable expiry posts FAIL instead.
 * Results reach the LoginListener through CloudOp's handler, and a null listener is tolerated.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.content.Context;
import android.util.Log;

import com.baidu.oauth.BaiduOAuth;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.TokenInfo;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.login.Account;
import com.zalmevik.cloud.login.Preferences;

public class OpLogin extends CloudOp{

	private static final String TAG = "Cloud";
	private static final String mbApiKey = "YOUR_BAIDU_API_KEY";

	private LoginListener listener;
	
	private Context mContext = null;

	public OpLogin(Context context,LoginListener listener) {

		mContext = context;
		this.listener = listener;

	}

	@Override
	public void execute() {
		BaiduOAuth mbOauthClient = new BaiduOAuth();
		mbOauthClient.startOAuth(mContext, mbApiKey,
				new BaiduOAuth.OAuthListener() {							
							
							
					@Override
					public void onException(String msg) {

						Log.i(TAG, "startOAuth onException msg:" + msg);
                        notifyResult(FAIL);
					}

					@Override
					public void onComplete(BaiduOAuth.BaiduOAuthResponse response) {
						// A null response posts neither SUCCESS nor FAIL, so the listener is not
						// called in that case.
						if (response != null) {

							TokenInfo ti = new TokenInfo();
							ti.token = response.getAccessToken();
							// This default name is kept only when the response's user name is
							// empty.
							ti.username = "test account";
							if (response.getUserName().length() != 0) {
								ti.username = response.getUserName();
							}
							// Set the token expire time returned by OAuth Server.
							boolean bTokenExpireTimeValid = false;
							if (response.getExpiresIn() != null) {
								// One day in milliseconds: 1000*60*60*24 = 86,400,000.
								long oneDayTime = (long) 1000 * 60 * 60 * 24;
								long currentTime = System.currentTimeMillis();
								// expires_in is given in seconds, e.g. "2592000" becomes
								// 2,592,000,000 ms; a non-numeric value throws
								// NumberFormatException out of this callback.
								long BaiduExpireDuration = Long
										.parseLong(response.getExpiresIn()) * 1000;

								String currentTimeToToString = Utility
										.convertTimeMillisToString(currentTime);
								Log.i(TAG, "currentTime:"
										+ currentTimeToToString);
								Log.i(TAG, "BaiduExpireDuration:"
										+ BaiduExpireDuration);

								/**
								 * define true expire time as 1 day ahead
								 * BaiduExpireTime.
								 */
								if (BaiduExpireDuration > oneDayTime) {
									// E.g. 2,592,000,000 ms minus one day gives 2,505,600,000 ms;
									// a duration between 0 and one day, such as 3,600,000 ms, is
									// kept unchanged.
									BaiduExpireDuration -= oneDayTime;
								} else if (BaiduExpireDuration <= 0) {
									Log.i(TAG,"startOAuth onComplete BaiduExpireTime <= 0");
									BaiduExpireDuration = 0;
								} else {
									// do nothing, BaiduExpireDuration <= 1 day
								}

								// Only a positive remaining duration sets an expiry; zero leaves
								// the flag false, and the login then fails.
								if (BaiduExpireDuration > 0) {
									bTokenExpireTimeValid = true;
									// The absolute expiry in epoch milliseconds is the current
									// time plus the adjusted duration.
									ti.tokenExpireTime = currentTime
											+ BaiduExpireDuration;
								}
							} else {
								Log.i(TAG,
										"startOAuth onComplete getExpiresIn = null");
							}

							if (!bTokenExpireTimeValid) {
                                // save token failed
                                notifyResult(FAIL);
							} else {

								String tokenExpireTimeToString = Utility
										.convertTimeMillisToString(ti.tokenExpireTime);
								Log.i(TAG, "RealExpiresTime:"
										+ tokenExpireTimeToString);
								// The token is stored only after a valid expiry has been computed.
								HiCloud.setToken(ti);
								Controller.instance().reset();
								Preferences mpref = Preferences.getPreferences(mContext);
								Account mAccount = mpref.getAccountByUsername(ti.username);
								// An existing account with this username is reused; otherwise a
								// new one is created that holds only the username.
								if (mAccount == null) {
									mAccount = new Account(mContext);
									mAccount.setUserName(ti.username);
								}
								mAccount.setSavePass(false);
								mAccount.save(mpref);
								// The uuid is looked up after the save; a null uuid leaves the
								// recent account unchanged.
								String uuid = mpref.getUuidByUsername(mAccount
										.getUsername());
								if (uuid != null) {
									mpref.setRecentAccount(uuid);
								}

								// save token succeed
								notifyResult(SUCCESS);
							}

						}
					}
					@Override
					public void onCancel() {
						// A user cancellation counts as a failure.
						notifyResult(FAIL);
					}
					
				});
	}
	
	@Override
	protected void handleSuccess() {
		if (listener != null) {
			listener.onLoginSuccess();
        }
    }

	@Override
	protected void handleFail() {
		if (listener != null) {
			listener.onLoginFail();
		}
	}
}
