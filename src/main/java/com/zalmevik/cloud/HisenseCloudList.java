/*
 * Home screen reached once a session is valid. Tapping the space or backup views opens those
 * screens, and the action bar offers account info and an account switch. Switching asks for
 * confirmation, then shows a spinner held in mDlg that cannot be cancelled. It then runs OpLogout
 * with a MyLogoutListener. Either outcome hides the spinner and posts MSG_ID_LOGIN_REQUEST to
 * mLogoutHandler, which reloads the app. onCreate also sets the Utility beside-welcome flag that
 * Welcome reads to decide whether to finish.
 */
package com.zalmevik.cloud;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalmevik.cloud.backup.MainBackUpActivityFR;
import com.zalmevik.cloud.login.ModifyPsw;
import com.zalmevik.cloud.login.Preferences;
import com.zalmevik.cloud.space.HisenseCloudSpaceFr;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.cloud.space.server.cloudop.LogoutListener;
import com.zalmevik.cloud.space.server.cloudop.OpLogout;

public class HisenseCloudList extends Activity implements View.OnClickListener {
	public static String TAG = "Cloud";

	/**
	 * Message codes read by mLogoutHandler. MSG_ID_LOGIN_REQUEST reloads the app, and
	 * MSG_ID_EXIT_APP_REQUEST cancels notifications and exits.
	 */
	private static final int MSG_ID_LOGIN_REQUEST = 0;

	private static final int MSG_ID_EXIT_APP_REQUEST = 1;

	/**
	 * Menu item ids matched in onOptionsItemSelected. They must stay distinct, because duplicate
	 * case labels there will not compile.
	 */
	private static final int MENU_ID_CONVERT_ACCOUNT = 1;
	private static final int MENU_ID_CLEAR_ACCOUNT = 2;
	private static final int MENU_ID_ACCOUNT_INFO = 3;

	private static final int MENU_ID_MODIFY_PASSWORD = 8;

	/**
	 * Logout spinner, set by showDlg(true) and cleared to null by showDlg(false).
	 */
	private ProgressDialog mDlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.title, null);
		ActionBar actionBar = getActionBar();
		BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeResource(
				getResources(), R.drawable.cloud_for_title_bg));
		actionBar.setBackgroundDrawable(drawable);
		setContentView(R.layout.hisense_cloud_list);

		Log.e(TAG, "hi man welcom to Hicloud");

		findViewById(R.id.space).setOnClickListener(this);
		findViewById(R.id.backup).setOnClickListener(this);

		// Welcome.processLaunch reads this flag. While it is true, a plain launch makes the splash
		// finish instead of opening another initial screen, and Welcome.onDestroy clears it.
		Utility.setIsActivityBesideWelcome(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Both items show as action bar icons when there is room and fall back to the overflow
		// menu otherwise.
		MenuItem accountInfoItem = menu.add(0, MENU_ID_ACCOUNT_INFO, 0,
				R.string.menu_account_info);

		MenuItem convertAccountItem = menu.add(0, MENU_ID_CONVERT_ACCOUNT, 0,
				R.string.menu_conver_account);
		accountInfoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		accountInfoItem.setIcon(R.drawable.title_account_info_button_normal);
		convertAccountItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		convertAccountItem.setIcon(R.drawable.title_convert_accout_button_normal);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_CONVERT_ACCOUNT:
			disposeConvertAccount();
			break;
		case MENU_ID_CLEAR_ACCOUNT:
			clearRecentAccount();
			break;
		case MENU_ID_ACCOUNT_INFO:
			startActivity(new Intent(this, AccountInfoActivity.class));
			break;
		case MENU_ID_MODIFY_PASSWORD:
			startActivityForResult(new Intent(this, ModifyPsw.class),
					Utility.REQUEST_CODE_MODIFY_PSW);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.space:
			startActivity(new Intent(this, HisenseCloudSpaceFr.class));
			break;
		case R.id.backup:
			Log.d(TAG, "start backup");
			startActivity(new Intent(this, MainBackUpActivityFR.class));

			break;

		default:
			break;
		}
	}

	/**
	 * 清除用户信息
	 */
	private void clearRecentAccount() {
		Preferences mpref = Preferences.getPreferences(this);
		mpref.clear();
	}

	/**
	 * 登出 ，从云盘登录另一个账号
	 */
	private void disposeConvertAccount() {
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(R.string.app_name)
				.setMessage(R.string.convert_account_alert)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The spinner goes up before the logout starts and comes down only
								// in a MyLogoutListener callback.
								showDlg(true);
								LogoutListener logoutListener = new MyLogoutListener();
								new OpLogout(HisenseCloudList.this,
										logoutListener).execute();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * The handler is created while the activity is being constructed, so it posts to the main
	 * thread's looper. Listener callbacks send messages here so that the reload or exit runs on
	 * that thread.
	 */
	private Handler mLogoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage what:" + msg.what);
			switch (msg.what) {
			case MSG_ID_LOGIN_REQUEST:
				Util.reloadApp(HisenseCloudList.this);
				break;
			case MSG_ID_EXIT_APP_REQUEST:
				// All notifications are cancelled before the app exits so none are left behind.
				NotificationManager manager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
				manager.cancelAll();
				Util.exitApp(HisenseCloudList.this);
				break;
			default:
				return;
			}
		}
	};

	/**
	 * Success and failure are handled alike: hide the spinner and request a reload, so the app
	 * restarts either way.
	 */
	private class MyLogoutListener implements LogoutListener {
		@Override
		public void onLogoutSuccess() {
			showDlg(false);
			Log.d(TAG, "onLogoutSuccess");
			mLogoutHandler.sendEmptyMessage(MSG_ID_LOGIN_REQUEST);
		}

		@Override
		public void onLogoutFail() {
			showDlg(false);
			Log.d(TAG, "onLogoutFail");
			mLogoutHandler.sendEmptyMessage(MSG_ID_LOGIN_REQUEST);
		}
	}

	/**
	 * Passing true builds a fresh dialog into mDlg each time. Passing false dismisses it, ignores
	 * any exception from dismiss and nulls the field, so repeated false calls do nothing.
	 */
	private void showDlg(boolean bshow) {
		if (bshow) {
			String message = getString(R.string.logouting);
			mDlg = new ProgressDialog(this,
					ProgressDialog.THEME_HOLO_LIGHT);
			mDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDlg.setCancelable(false);
			mDlg.setMessage(message);
			mDlg.show();
		} else {
			if (null != mDlg) {
				try {
					mDlg.dismiss();
				} catch (Exception e) {
				}
				mDlg = null;
			}
		}
	}
}
