/*
 * Shows a screen with three buttons: log in, log out, and open a demo screen. Login runs an
 * OpLogin task with a listener that opens the cloud file list and closes this screen on success.
 * Logout runs an OpLogout task and shows a toast with the outcome.
 */
package com.zalmevik.cloud.login;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalmevik.cloud.HisenseCloudList;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.cloudop.LoginListener;
import com.zalmevik.cloud.space.server.cloudop.LogoutListener;
import com.zalmevik.cloud.space.server.cloudop.OpLogin;
import com.zalmevik.cloud.space.server.cloudop.OpLogout;

public class BaiduLogin extends Activity {

	private Button mLogoutButton = null;
	private Button mLoginButton = null;
	private Button mDemoButton = null; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidu_login);
 
		mLoginButton = (Button) findViewById(R.id.btnimplictibind);
		mLogoutButton = (Button) findViewById(R.id.btnlogout);
		mDemoButton = (Button)findViewById(R.id.demo);
		
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		mLogoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});
		mDemoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BaiduLogin.this, BaiduPCSDEMOActivity.class));
			}
		});
	}
	
	public void login() {
		final LoginListener loginListener = new MyLoginListener();
		// No login starts once the activity is finishing, because success would start a new
		// activity from it and then finish it.
		if (!isFinishing()) {
			new OpLogin(this, loginListener).execute();
		}
	}
	
	public void logout() {
		final LogoutListener logoutListener = new MyLogoutListener();
		// Unlike login, this passes the application context and has no isFinishing check.
		new OpLogout(this.getApplicationContext(), logoutListener).execute();
	}
	
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private class MyLoginListener implements LoginListener {
		public void onLoginSuccess() {
			startActivity(new Intent(BaiduLogin.this, HisenseCloudList.class));
			// Finishing removes the login screen, so Back from the file list does not return to
			// it.
			BaiduLogin.this.finish();
		}
		
		/**
		 * A failed login leaves the screen unchanged and shows no message.
		 */
		public void onLoginFail() {
		}
	}
	
	// logout monitoring
	private class MyLogoutListener implements LogoutListener {
		public void onLogoutSuccess() {
			Toast.makeText(BaiduLogin.this.getApplicationContext(), "Logout sucessed", Toast.LENGTH_SHORT).show();
		}
		public void onLogoutFail() {
			Toast.makeText(BaiduLogin.this.getApplicationContext(), "Logout failed", Toast.LENGTH_SHORT).show();
		}
	}
}
