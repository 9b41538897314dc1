/*
 * Splash screen that picks where the app starts. The first resume queues a timeout message, and
 * starts a one-time cloud folder fetch if the stored token is unexpired. When the timeout fires,
 * or at once on later resumes, processLaunch reads the oper_flag extra and either exits, finishes
 * the splash, or opens the initial screen. That screen is the guide on first launch, the home list
 * for a valid token, and login otherwise.
 */
package com.zalmevik.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalmevik.cloud.login.Login;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.cloud.space.server.cloudop.LoginListener;
import com.zalmevik.cloud.space.server.cloudop.OpLogin;
import com.zalmevik.cloud.space.server.cloudop.OpRetrieveFolderContent;

import java.util.Date;

public class Welcome extends Activity {
	public static String TAG = "Cloud";

	private static final int TIME_WELCOME_SHOW = 3000;
	private static final int MSG_WELCOME_TIME_OUT = 1;
	
	private boolean hasPreloadCloud = false;

	/**
	 * removeMessages drops any duplicate timeout queued by an earlier onResume, so processLaunch
	 * runs only once per timeout.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_WELCOME_TIME_OUT:
				removeMessages(MSG_WELCOME_TIME_OUT);

				setFullScreen(false);

				processLaunch();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.welcome);
		Utility.w(TAG, "Welcome-onCreate");
	}

	@Override
	protected void onStart() {
		Utility.w(TAG, "Welcome-onStart");

		super.onStart();
	}

	@Override
	protected void onResume() {
		Utility.w(TAG, "Welcome-onResume");
		// processLaunch sets hasShowLaunchImg, so after the first launch later resumes skip the
		// delay.
		if (HiCloud.hasShowLaunchImg) {
			processLaunch();
		} else {
			if(!hasPreloadCloud){
				preloadCloudDirs();
			}
			handler.sendEmptyMessageDelayed(MSG_WELCOME_TIME_OUT,
					TIME_WELCOME_SHOW);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		// A splash left before its timeout opens nothing; onResume queues the timeout again.
		handler.removeMessages(MSG_WELCOME_TIME_OUT);
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		Utility.setIsActivityBesideWelcome(false);
	}

	private void processLaunch() {
		HiCloud.hasShowLaunchImg = true;

		Intent intent = getIntent();

		// operFlag stays -1 when there is no intent, and a missing extra reads as 0. Both values
		// reach the final branch.
		int operFlag = -1;

		if (null != intent) {
			operFlag = intent.getIntExtra("oper_flag", 0);
		}

		// A flag of 2 opens the initial screen directly; a flag of 1 finishes and kills the
		// process.
		if (2 == operFlag) {
			Utility.setIsActivityBesideWelcome(false);
			enterInitialActivity();
		} else if (1 == operFlag) {
			Utility.setIsActivityBesideWelcome(false);

			finish();
			System.exit(0);
		} else {

			if (true == Utility.getIsActivityBesideWelcome()) {
				Utility.setIsActivityBesideWelcome(false);

				finish();
			} else {
				enterInitialActivity();
			}
		}

		// Clearing the intent makes a later call see operFlag -1, so the exit or forced launch is
		// not repeated on the next resume.
		setIntent(null);
	}

	private void setFullScreen(boolean fullScreen) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (fullScreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
	
	private void preloadCloudDirs() {
		if(!hasPreloadCloud) {
			TokenInfo token = HiCloud.getToken();
			// The fetch runs only with a stored, unexpired token. The flag is set after the fetch
			// starts, so later calls skip it.
			if(token != null && !isTokenExpired(token)){
				new OpRetrieveFolderContent("/apps/\u6d77\u4fe1\u624b\u673a\u4e91", "0", null).execute();
				hasPreloadCloud = true;
			}
		}
	}

	private void enterInitialActivity() {
		Boolean isFirstFlag = HiCloud.getIsFirstLaunch();

		if (isFirstFlag) {

			Intent guideIntent = new Intent(this, GuideActivity.class);
			startActivity(guideIntent);
			

		} else {
			TokenInfo token = HiCloud.getToken();
			if(null != token) {
				// An expired token is dropped, along with thumbnails and caches, before login is
				// shown.
				if(isTokenExpired(token)) {
					HiCloud.setToken(null);		
					Util.delThumbFolder();
					Utility.deleteShareCache(this);
					Utility.deleteCache(this);
					Toast.makeText(this, R.string.invalid_access_token, Toast.LENGTH_SHORT).show();
					enterLoginActivity();
				} else {
					if(!hasPreloadCloud) {
						preloadCloudDirs();
					}
					Intent intent = new Intent(this, HisenseCloudList.class);
					startActivity(intent);
				}
			} else {
				Utility.w(TAG, "token is null");
				enterLoginActivity();
			}
		}
	}
	/**
	 * A null token counts as expired, and equal times count as valid. With expiry 1000 and now
	 * 1000, after() is false, so the token is not expired; with now 1001 it is expired. The
	 * formatted time strings only feed the log.
	 */
	private boolean isTokenExpired (TokenInfo token) {
		boolean isTokenExpired = true;
		if(null != token) {
			
			long ltimeForToken = token.tokenExpireTime;
			
			long currentTimeInMillis = System.currentTimeMillis();

			String currentTime = Utility.convertTimeMillisToString(currentTimeInMillis);

			String expTime = Utility.convertTimeMillisToString(ltimeForToken);
			Log.i(TAG, "currentTime:" + currentTime);
			Log.i(TAG, "ExpiresIn Time:" + expTime);
			Date newDate = new Date(currentTimeInMillis);
			Date saveDate = new Date(ltimeForToken);

			if (false == newDate.after(saveDate)) {
				isTokenExpired = false;
			}
		}
		return isTokenExpired;
	}

	private void enterLoginActivity() {
		// Local state is reset before login, and the result returns under
		// Utility.REQUEST_CODE_LOGIN.
		Utility.resetLocalVar();
		startActivityForResult(new Intent(this, Login.class),
				Utility.REQUEST_CODE_LOGIN);
	}

	private void enterBaiduLoginActivity() {
		Utility.w(TAG, "enterBaiduLoginActivity");
		// OpLogin is skipped once the activity is finishing. Success opens the home list; failure
		// finishes and ends the process.
		if (!this.isFinishing()) {
			LoginListener loginListener = new MyLoginListener();
			new OpLogin(this, loginListener).execute();
		}
	}

	private class MyLoginListener implements LoginListener {
		public void onLoginSuccess() {
			startActivity(new Intent(Welcome.this, HisenseCloudList.class));
		}

		public void onLoginFail() {
			Utility.w(TAG, "onLoginFail");

			finish();
			System.exit(0);
		}
	}
}
