/*
 * Signs a user in with a username and password, then binds a Baidu OAuth session using the access
 * token the login returned, and saves the account locally once both steps succeed. onLogin
 * validates the fields and starts LoginTask, whose reply reaches disposeLoginStatus on the UI
 * thread. With status "0" and a token, the username is stored in the HiCloud token and
 * startExplicitBind runs. Every listener callback posts a success or failure message to
 * mReScanHandler. On success the handler saves the account to Preferences, marks it recent, sets
 * the result and finishes. Register and ForgetPsw are started for result and can pre-fill the
 * fields when they return, and typing a username with a saved password fills that password in.
 */
package com.zalmevik.cloud.login;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.oauth.BaiduOAuth;
import com.zalmevik.cloud.Debug;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.TokenInfo;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.hitv.hicloud.bean.account.OAuthInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

public class Login extends Activity implements View.OnClickListener {
 
	public static String TAG = "Cloud-Login";
	private ProgressDialog mDlg; // 请求中的对话框
	private AutoCompleteTextView mUsernameView;
	private EditText mPasswordView;
	private CheckBox mSavePass;
	private UsernameValidator mUsernameValidator = new UsernameValidator();
	private PasswordValidator mPassValidator = new PasswordValidator();
	private Button mLogButton;
	private Button mRegButton;
	private Button mFindPswButton;
	/**
	 * Set by usernameWatcher to the saved account matching the typed text, or to null when there
	 * is none. On a successful bind it is looked up again, or created, and then saved.
	 */
	private Account mAccount; // 定义一个账号用于进行账户登录记录


	// 静默绑定结果消息
	private static final int MSG_ID_IMPLICITBID_SUCCESS = 0;
	/**
	 * The only what values mReScanHandler acts on. All bind listener callbacks send one of these
	 * two.
	 */
	private static final int MSG_ID_IMPLICITBID_FAIL = 1;
	/**
	 * 启动登录页面
	 * 
	 * @param fromActivity
	 */
	public static void actionNewAccount(Activity fromActivity) {
		// Starts Login with startActivity rather than startActivityForResult.
		Intent i = new Intent(fromActivity, Login.class);
		fromActivity.startActivity(i);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		BitmapDrawable bg = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
				R.drawable.cloud_for_title_bg));
		ab.setBackgroundDrawable(bg);
		ab.setCustomView(R.layout.baidulogo);
		// Passing the same flag as option and mask turns on only the custom view, so the baidulogo
		// layout appears and the other display flags stay unchanged.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

		
		setContentView(R.layout.log_in);

		mUsernameView = (AutoCompleteTextView) findViewById(R.id.username);
		mUsernameView.setThreshold(0); // Start working from first character
		
		// 界面中的账号密码记录展示
		mPasswordView = (EditText) findViewById(R.id.password);
		//统一字体
		mUsernameView.setTypeface(Typeface.SANS_SERIF);
		mPasswordView.setTypeface(Typeface.SANS_SERIF);
		mSavePass = (CheckBox) findViewById(R.id.save_pass);
		// 登录按钮
		mLogButton = (Button) findViewById(R.id.log);
		mLogButton.setOnClickListener(this);
		// 注册按钮
		mRegButton = (Button) findViewById(R.id.reg);
		mRegButton.setOnClickListener(this);
		
		// 找回密码
		mFindPswButton = (Button) findViewById(R.id.findPsw);
		mFindPswButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		String user = intent.getStringExtra("user");
		String pass = intent.getStringExtra("pass");
		// Both extras must be present; a username sent without a password pre-fills neither field.
		if (user != null && pass != null) {
			mUsernameView.setText(user);
			mPasswordView.setText(pass);
		}
		Preferences mpref =  Preferences.getPreferences(this);
		Account accounts[] = mpref.getRecentAccount();
		if(accounts != null)
		{
			// A null recent list means no suggestions. Otherwise each entry becomes one username
			// in the same order.
			String name[] = new String[accounts.length];
			int i = 0;
			for(Account ac : accounts)
			{
				name[i] = ac.getUsername();
				i++;
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, name);
			mUsernameView.setAdapter(adapter);
		}
		// 为账号下拉框加入TextWatch事件，实现联动登录
		mUsernameView.addTextChangedListener(usernameWatcher);
		// The watcher is attached after the intent pre-fill, so that setText cannot replace the
		// passed password with a saved one. Later setText calls from onActivityResult do trigger
		// it.
		mUsernameView.requestFocus();
		
		// 设置百度按钮
		LinearLayout baiduLayout = (LinearLayout) findViewById(R.id.baidu);
		// The Baidu area opens Util.openBaiduUrl instead of logging in.
		baiduLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.openBaiduUrl(Login.this);
				}
		});
	}
	
	// 为账号下拉框加入TextWatch事件，实现联动登录
	TextWatcher usernameWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// On each change the exact, untrimmed text is looked up. Only a saved account with
			// isSavePass true fills the password and checks the box. Otherwise the password and
			// checkbox stay as they are, although mAccount still becomes null.
			if (mUsernameView.getText().length() > 0) {
				String user = mUsernameView.getText().toString();
				Preferences mpref =  Preferences.getPreferences(Login.this);
				mAccount = mpref.getAccountByUsername(user);
				if (mAccount != null && mAccount.isSavePass()) {
					mPasswordView.setText(mAccount.getPass());
					mSavePass.setChecked(true);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
		@Override
		public void afterTextChanged(Editable s) {

		}
		
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back calls Util.exitApp rather than finishing this screen alone, and sets no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Util.exitApp(this);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on requestCode only; resultCode is ignored. A missing result extra defaults to
		// OP_RESULT_SUCCESS, so only an explicit OP_RESULT_FAIL skips the pre-fill, as happens
		// when ForgetPsw is left with the back key. Null data only restores focus.
		if (requestCode == Utility.REQUEST_CODE_REGISTER) {
			//注册
			if (data != null) {					
				int result = data.getIntExtra(Utility.REGISTER_RESULT, Utility.OP_RESULT_SUCCESS);
				if(result == Utility.OP_RESULT_SUCCESS)
				{
					String user = data.getStringExtra("user");
					String pass = data.getStringExtra("pass");
					// The username is set first, and the watcher may fill in a saved password. The
					// next line then overwrites it with the password Register returned.
					if (user != null && pass != null) {
						mUsernameView.setText(user);
						mPasswordView.setText(pass);
					} 
				}
			}
			mUsernameView.requestFocus();
		}
		else if(requestCode == Utility.REQUEST_CODE_FIND_PSW)
		{  //找回密码
			if (data != null) {
				int result = data.getIntExtra(Utility.FIND_PSW_RESULT, Utility.OP_RESULT_SUCCESS);
				if(result == Utility.OP_RESULT_SUCCESS)
				{
					String user = data.getStringExtra("user");
					if (user != null) {
						// Setting the username fires the watcher, so a saved password for that
						// user is filled in too.
						mUsernameView.setText(user);
					}
				}
				
			}
			mUsernameView.requestFocus();
		}
		// super runs after both branches, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.log:
			onLogin();
			break;
		case R.id.reg:
			startRegActivity();
			break;
		case R.id.findPsw:
			startForgetPswActivity();
			break;
		default:
			break;
		}
	}

	// 启动注册页面activity
	private void startRegActivity() {
		Intent i = new Intent(this, Register.class);
		// The trimmed username is passed as "user" so Register can pre-fill it.
		i.putExtra("user", mUsernameView.getText().toString()
				.trim());
		startActivityForResult(i, Utility.REQUEST_CODE_REGISTER);
	}

	// 启动找回密码页面activity
	private void startForgetPswActivity() {
		Utility.i("Cloud", "startForgetPswActivity");
		Intent i = new Intent(this, ForgetPsw.class);
		// ForgetPsw pre-fills its username field from this "user" extra.
		i.putExtra("user", mUsernameView.getText().toString()
				.trim());
		startActivityForResult(i, Utility.REQUEST_CODE_FIND_PSW);
	}

	// 进行登录请求的逻辑操作
	private void onLogin() {
		//隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard can only be hidden through a focused view's window token, so nothing
        // happens when no view has focus.
        if (imm != null && getCurrentFocus() !=null)
        {
        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }	   

	   //debug模式隐藏菜单
		if (("hisensedebug").equals(mUsernameView.getText().toString().trim())) {
			Intent i = new Intent(Login.this, Debug.class);
			startActivity(i);
		}	
	   else if (!Utility.isTextViewNotEmpty(mUsernameView)
				|| !Utility.isTextViewNotEmpty(mPasswordView)) {
			Toast.makeText(Login.this, R.string.note_username_and_pass_can_not_null,
					Toast.LENGTH_LONG).show();

		} else if (!mUsernameValidator.isValid(mUsernameView.getText()
				.toString().trim())) {
			Toast.makeText(Login.this, R.string.username_not_valid,
					Toast.LENGTH_LONG).show();
			mUsernameView.requestFocus();
		} else if (mPasswordView.getText().toString().trim().length() < 6) {
			Toast.makeText(Login.this, R.string.pass_length_warning,
					Toast.LENGTH_LONG).show();
			mPasswordView.requestFocus();
		} else if (!mPassValidator.isValid(mPasswordView.getText().toString()
				.trim())) {
			Toast.makeText(Login.this, R.string.pass_not_valid,
					Toast.LENGTH_LONG).show();
			mPasswordView.requestFocus();
		} else {
			// 执行异步登录线程
			showDlg(true);
			// Validation used trimmed text, but the request sends the fields as typed. The same
			// untrimmed username is later stored in the token and in Preferences.
			mLoginTask = new LoginTask(mUsernameView.getText().toString(),
					mPasswordView.getText().toString());
			mLoginTask.execute();
		}

	}

	
	/**
	 * Same behaviour as the ForgetPsw version, with the logging message. It runs on both the login
	 * and bind paths, so calling it when mDlg is already null does nothing.
	 */
	private void showDlg(boolean show) {
		if (show) {
			String msg = getString(R.string.logging);
			mDlg = new ProgressDialog(this,android.app.AlertDialog.THEME_HOLO_LIGHT);
			mDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDlg.setCancelable(false);
			mDlg.setMessage(msg);
			mDlg.show();
		} else {
			if (mDlg != null) {
				try {
					mDlg.dismiss();
				} catch (Exception e) {
					
				}
				mDlg = null;
			}
		}
	}

	// 处理登录状态
	private void disposeLoginStatus(OAuthInfo reply) {
		// A null reply comes from LoginTask when reqLogin returns nothing, and it shows
		// login_failed.
		if (reply == null) {
			Utility.i("Cloud", "disposeLoginStatus" + " reply == null");
			showDlg(false);
			Toast.makeText(Login.this, R.string.login_failed,
					Toast.LENGTH_LONG).show();
		} else {	
			
			Utility.i("Cloud", "disposeLoginStatus" + " getStatus:" + reply.getStatus());
			// Success is the status string "0". The progress dialog is closed before binding
			// starts, so the bind step has no dialog of this screen open while it runs.
			if(("0").equals(reply.getStatus()))
			{
				showDlg(false);
				String thirdAccessToken = reply.getAccessToken();
				if(thirdAccessToken == null)
				{
					Toast.makeText(Login.this, R.string.login_failed,
							Toast.LENGTH_LONG).show();
				}
				else
				{
					// An existing token is reused so that fields other than username are kept. A
					// new TokenInfo is created only when none is stored.
					TokenInfo token = HiCloud.getToken();
					if(token == null)
					{
						token = new TokenInfo();
					}		
					//保存hicloud用户名
					token.username = mUsernameView.getText().toString();
					// The username is saved to HiCloud before the bind runs, and it stays saved
					// even if the bind later fails.
					HiCloud.setToken(token);
					//开始静默绑定
					startExplicitBind(thirdAccessToken);
				}
			}
			else
			{
				showDlg(false);
				// Known codes map to local strings, for example "201009" to pass_not_valid. Other
				// codes use the server's error name if it is non-empty, and otherwise
				// request_failed.
				ErrorInfo error = reply.getErrorInfo();
				String note = null;
				if(error != null)
				{
					String code = error.getErrorCode();
					Utility.i(TAG, "disposeLoginStatus" + " error code:" + code );
					if(("201005").equals(code))
					{
						note = getString(R.string.username_not_valid);
					}
					else if(("201009").equals(code))
					{
						note = getString(R.string.pass_not_valid);
					}
					else if(("201010").equals(code))
					{
						note = getString(R.string.user_already_exist);
					}
					else if(("100011").equals(code))
					{
						note = getString(R.string.invalid_user);
					}
				    else if(("202011").equals(code))
					{
						note = getString(R.string.unexist_user);
					}
					else
					{
						if(error.getErrorName() != null && error.getErrorName().length() != 0)
						{
							note = error.getErrorName();
						}
						else
						{
							note = getString(R.string.request_failed);
						}
					  }
					}
				// note is still null only when ErrorInfo was missing, and that case falls back to
				// login_failed.
				if(note == null || note.length() == 0)
				{
					note = getString(R.string.login_failed);
				}
				
				Toast.makeText(Login.this, note,Toast.LENGTH_LONG).show();
				  }
			}
		  }
	//开始静默绑定百度账号
	private void startExplicitBind(String thirdAccessToken) {
	    // Configures BaiduOAuth and starts the bind with the API key and the login access token.
	    // Every listener path ends in a message to mReScanHandler, and all UI changes are made in
	    // handleMessage.
	    BaiduOAuth baidu = new BaiduOAuth();
	    baidu.setNeedGetUserName(false);
	    baidu.setDialogMargin(0);
	    baidu.setProgressDlgResID(R.layout.progressdialog_transparent);
	    //授权成功后，获取access token
	    baidu.startExplicitBind(Login.this, Utility.getBaiduApiKey(),
	    		thirdAccessToken ,
				new BaiduOAuth.OAuthListener() {                                   //设置一个授权的监听器                       
					@Override
					public void onException(String msg) {
                        Log.i(TAG, "startExplicitBind onException" + " msg:" + msg);
						// An exception during binding is treated exactly like a cancel or a null
						// response.
						mReScanHandler.sendEmptyMessage(MSG_ID_IMPLICITBID_FAIL);
			 		 }
					@Override
                     public void onComplete(BaiduOAuth.BaiduOAuthResponse response) {
                    	 if (response != null) {                           //授权成功
                    		 // As in disposeLoginStatus, the stored token is reused when present,
                    		 // so the username saved earlier stays with the new access token.
                    		 TokenInfo token = HiCloud.getToken();
                    		 if(token == null)
                    		 {
                    			 token = new TokenInfo();
                    		 }
                             token.token = response.getAccessToken();
                             Log.i(TAG, "ExpiresIn:" + response.getExpiresIn());
                             boolean isValidExpireTime = true;
                             // getExpiresIn is in seconds and is turned into milliseconds. For
                             // example, "604800" gives 604,800,000 ms; that is more than one day
                             // (86,400,000), so one day is taken off and the expiry becomes now
                             // plus 6 days. "3600" gives 3,600,000 ms, which is kept unchanged.
                             // "0" is rejected.
                             if (response.getExpiresIn() != null) {
                            	 // One day in milliseconds, used both as the threshold and as the
                            	 // amount taken off.
                            	 long BaiduExpireDuration = 24*60*60*1000;
                            	 long currentTime = System.currentTimeMillis();
                                 long ExpiresIn = Long.parseLong(response.getExpiresIn()) * 1000;
                                 String currentTimeString = Utility.convertTimeMillisToString(currentTime);
                                 Log.i(TAG, "currentTime:" + currentTimeString);
                                 Log.i(TAG, "BaiduExpireDuration:" + ExpiresIn);
                                 //有效期超过一天时减去一天作为余量
                             	if(ExpiresIn > BaiduExpireDuration)
                             	{
                             		ExpiresIn = ExpiresIn - BaiduExpireDuration;
                             	}
                             	else
                             	{
                             		if(ExpiresIn <= 0)
                             		{
                             			Log.i(TAG, "startExplicitBind" + " onComplete" + " BaiduExpireTime <= 0");
                             			isValidExpireTime = false;
                             		}
                             		
                             	}
                             	// Only a positive duration sets tokenExpireTime, as an absolute
                             	// time in milliseconds.
                             	if(isValidExpireTime)
                             	{
                             		token.tokenExpireTime = currentTime + ExpiresIn;
                             		
                             	} 
                             }
                             else
                             {
                            	 // A missing expiry fails the whole bind, even though token.token
                            	 // was already set on the object.
                            	 Log.i(TAG, "startExplicitBind" + " onComplete" + " getExpiresIn = null");
                            	 isValidExpireTime = false;	 
                             }
                             // On failure HiCloud.setToken is not called here and the handler
                             // shows login_failed.
                             if(!isValidExpireTime)
                             {
                            	 mReScanHandler.sendEmptyMessage(MSG_ID_IMPLICITBID_FAIL); 
                             }
                             else
                             {
                            	 String RealExpiresTimeString = Utility.convertTimeMillisToString(token.tokenExpireTime);
                            	 Log.i(TAG, "RealExpiresTime:" + RealExpiresTimeString);
                            	 // The token is saved before Controller is reset and before the
                            	 // success message is sent.
                            	 HiCloud.setToken(token);              //第三方绑定成功保存授权信息
                              
                            	 //清除Controller单例的缓存
                            	 Controller.instance().reset();
                            	 mReScanHandler.sendEmptyMessage(MSG_ID_IMPLICITBID_SUCCESS);                               

                             }
                     } else {//response == null
                     	Log.i(TAG, "startExplicitBind" + " onComplete" + " response = null");
                     	mReScanHandler.sendEmptyMessage(MSG_ID_IMPLICITBID_FAIL);
                     }
                 }
                 @Override
                 public void onCancel() {
                     Log.i(TAG, "startExplicitBind" + " onCancel");
                     mReScanHandler.sendEmptyMessage(MSG_ID_IMPLICITBID_FAIL);
                 }
             });
	 }
    
    /**
     * Created on the thread that builds the activity, so the listener's messages are handled on
     * the UI thread. Success saves the account and finishes; failure only closes the dialog and
     * shows a toast.
     */
    private Handler mReScanHandler = new Handler(){
		@Override
    	public void handleMessage(Message msg) {
    		Log.d(TAG, "handleMessage" + " what:" + msg.what);
    		switch(msg.what)
    		{
    		case MSG_ID_IMPLICITBID_SUCCESS:
    			Preferences mpref =  Preferences.getPreferences(Login.this);
    			//未包含当前登录账号，则新建一个account，并保存到Preferences里面，这里是正常用户登录
    			mAccount = mpref.getAccountByUsername(mUsernameView.getText()
    					.toString());
    			// An account is created only when no saved account matches the untrimmed username.
    			if (mAccount == null) {
    				mAccount = new Account(Login.this);
    				mAccount.setUserName(mUsernameView.getText().toString());
    			}
    			mAccount.setPassword(mPasswordView.getText().toString());
                
    			// The checkbox decides whether the password can be auto-filled next time through
    			// usernameWatcher.
    			mAccount.setSavePass(mSavePass.isChecked());
    			// 保存用户登录信息
    			mAccount.save(mpref);
    			
    			// The recent entry is updated only when Preferences finds a uuid for the username;
    			// otherwise the recent list is left unchanged.
    			String uuid = mpref.getUuidByUsername(mAccount.getUsername());
    			if(uuid != null)
    			{
    				mpref.setRecentAccount(uuid);
    			}
    			
    	    	// disposeLoginStatus has normally closed the dialog already, in which case this
    	    	// call does nothing.
    	    	showDlg(false); // 关闭正在请求中的对话框
    	    	Intent data = new Intent();
    			data.putExtra(Utility.LOGIN_RESULT, Utility.OP_RESULT_SUCCESS);
    			// Result code 1 with LOGIN_RESULT set to OP_RESULT_SUCCESS. The failure path sets
    			// no result.
    			setResult(1,data);											
    	 	    finish();                      		
    			break;
    		case MSG_ID_IMPLICITBID_FAIL:
    			showDlg(false); // 关闭正在请求中的对话框
    			Toast.makeText(Login.this, R.string.login_failed,
    					Toast.LENGTH_LONG).show();
    			break;
    		default:
    			break;
    			
    		}
    	}
    };
   

	/**
	 * Keeps the most recent task only so it can be started; each login replaces it.
	 */
	LoginTask mLoginTask;

	/**
	 * Represents an asynchronous login/registration task used to authenticate
	 * the user.
	 */
	private class LoginTask extends AsyncTask<Void, Void, OAuthInfo> {

		/**
		 * Username and password are fixed when the task is built, so edits made while the request
		 * runs are not sent.
		 */
		private final String mName;
		private final String mPass;

		public LoginTask(String name, String pass) {
			mName = name;
			mPass = pass;
		}

		@Override
		protected OAuthInfo doInBackground(final Void... params) {
			// Runs off the UI thread. Whatever reqLogin returns, including null, goes unchanged to
			// onPostExecute.
			return UserController.instance().reqLogin(mName, mPass);
		}

		@Override
		protected void onPostExecute(OAuthInfo reply) {
			// Runs on the UI thread, so disposeLoginStatus can update views and start the bind.
			disposeLoginStatus(reply);
		}
	}



}
