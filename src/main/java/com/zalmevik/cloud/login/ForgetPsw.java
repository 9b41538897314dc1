/*
 * Asks for a username and email, checks them locally, then sends a password recovery request on a
 * background thread and hands the outcome back to the calling screen through setResult. onCreate
 * pre-fills the username from the "user" extra and offers recent account names as suggestions. A
 * tap on the send button runs onForgetPassword, which validates the fields, shows a progress
 * dialog and starts ForgetPswTask. The task's reply goes to disposeForgetPswStatus on the UI
 * thread, which closes the dialog and either finishes with the entered values or shows a toast
 * with an error message. The back key finishes with a failure result instead.
 */
package com.zalmevik.cloud.login;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalmevik.cloud.Debug;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

public class ForgetPsw extends Activity implements View.OnClickListener {

	public static String TAG = "Cloud";
	/**
	 * Holds a dialog only between showDlg(true) and showDlg(false); it is null at all other times,
	 * so closing it twice does nothing.
	 */
	private ProgressDialog mDlg; // 请求中的对话框
	private AutoCompleteTextView mUsernameView;
	private EditText mEmailView;
	private UsernameValidator mUsernameValidator = new UsernameValidator();
	private EmailAddressValidator mEmailValidator = new EmailAddressValidator();
	private Button mFindPswButton;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utility.i(TAG, "ForgetPsw onCreate start");
		ActionBar ab = getActionBar();
		BitmapDrawable bg = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
				R.drawable.cloud_for_title_bg));
		ab.setBackgroundDrawable(bg);
		
		setContentView(R.layout.forget_psw);

		mUsernameView = (AutoCompleteTextView) findViewById(R.id.forget_psw_username);
		mUsernameView.setThreshold(0); // Start working from first character
		mEmailView = (EditText) findViewById(R.id.forget_psw_email);
		//统一字体
		mUsernameView.setTypeface(Typeface.SANS_SERIF);
		mEmailView.setTypeface(Typeface.SANS_SERIF);

		mFindPswButton = (Button) findViewById(R.id.forget_psw_send);
		mFindPswButton.setOnClickListener(this);
		
		// 填入传入的username
		Intent intent = getIntent();
		// Login passes its trimmed username as "user"; without that extra the field starts empty.
		String user = intent.getStringExtra("user");
		if (user != null) {
			mUsernameView.setText(user);
		}
			
		Preferences mpref =  Preferences.getPreferences(this);
		// A null array means no suggestion adapter is set. Otherwise name is filled in the same
		// order as accounts, one username per entry.
		Account accounts[] = mpref.getRecentAccount();
		if(accounts != null)
		{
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
		mUsernameView.requestFocus();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result;
		// Back ends this screen with FIND_PSW_RESULT set to OP_RESULT_FAIL, so Login's
		// onActivityResult leaves its username field as it is.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Intent data = new Intent();
			data.putExtra(Utility.FIND_PSW_RESULT, Utility.OP_RESULT_FAIL);
			setResult(Utility.RESULT_CODE_FIND_PSW,data);
			
			finish();
			result = true;
		}
		else{
			// Every other key keeps the default Activity handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// Only the send button is registered with this listener, so every other id is ignored.
		switch (v.getId()) {
		case R.id.forget_psw_send:
			onForgetPassword();
			break;
		default:
			break;
		}
	}

	// 找回密码
	private void onForgetPassword() {

		//debug模式隐藏菜单
		if (("hisensedebug").equals(mUsernameView.getText().toString().trim())) {
			// The fixed debug keyword typed as a username opens the Debug screen. This check runs
			// before the empty-field check, so the email field may stay blank.
			Intent i = new Intent(ForgetPsw.this, Debug.class);
			startActivity(i);
		}
	   else if (!Utility.isTextViewNotEmpty(mUsernameView)
				|| !Utility.isTextViewNotEmpty(mEmailView)) {
			// 用户名和邮箱不能为空
			Toast.makeText(ForgetPsw.this, R.string.note_username_and_email_can_not_null,
					Toast.LENGTH_LONG).show();
		}
		else if (!mUsernameValidator.isValid(mUsernameView.getText().toString().trim())) {
			// Checks stop at the first failure, in this order: both fields non-empty, then
			// username, then email. Focus moves to the field that failed.
			Toast.makeText(ForgetPsw.this, R.string.username_not_valid,
					Toast.LENGTH_LONG).show();
			mUsernameView.requestFocus();
		} else if (!mEmailValidator.isValid(mEmailView.getText().toString().trim())) {
			Toast.makeText(ForgetPsw.this, R.string.email_not_valid,
					Toast.LENGTH_LONG).show();
			mEmailView.requestFocus();
		} else {
			// 执行异步找回密码线程
			showDlg(true);
			// Both values are trimmed before the request is built. mFindPswTask is replaced on
			// every send and is only used to start the task.
			mFindPswTask = new ForgetPswTask(mUsernameView.getText()
					.toString().trim(), mEmailView.getText().toString().trim());
			mFindPswTask.execute();
		}
	}

	/**
	 * true builds a new spinner dialog that cannot be cancelled, which blocks the screen until
	 * showDlg(false) runs. false dismisses the dialog, ignores any exception from dismiss, and
	 * always clears mDlg.
	 */
	private void showDlg(boolean show) {
		if (show) {
			String msg = getString(R.string.requesting);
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
	
    // 处理找回密码状态
    private void disposeForgetPswStatus(ReplyInfo reply)
    {
    	// The dialog is closed first on every path, including a null reply.
    	showDlg(false);
    	if(reply == null)
    	{
    		// A null reply is what ForgetPswTask delivers when reqFindPassword returns nothing,
    		// and it shows request_failed.
    		Utility.i(TAG, "disposeForgetPswStatus" + " reply == null");
    		Toast.makeText(ForgetPsw.this, R.string.request_failed,
    				Toast.LENGTH_LONG).show();
    	}
    	else
    	{    
    		Utility.i(TAG, "disposeForgetPswStatus" + " getReply:" + reply.getReply());
			// Only getReply() == 0 counts as success. The caller then gets OP_RESULT_SUCCESS plus
			// the trimmed "user" and "email", and Login copies "user" back into its own field.
			if(reply.getReply() == 0)
			{
				//找回密码成功
				Toast.makeText(ForgetPsw.this, R.string.find_psw_success_hint,
	    				Toast.LENGTH_LONG).show();
				Intent data = new Intent();
				data.putExtra(Utility.FIND_PSW_RESULT, Utility.OP_RESULT_SUCCESS);
				data.putExtra("user", mUsernameView.getText().toString().trim());
				data.putExtra("email", mEmailView.getText().toString().trim());
				// Uses result code 1 here while the back-key path uses
				// Utility.RESULT_CODE_FIND_PSW. Login branches on requestCode and the extras, not
				// on this code.
				setResult(1,data);											
         	    finish();
			}
			else
			{
				// Known error codes map to local strings; for example "201015" gives
				// user_and_email_not_match. Any other code shows the server's error name if it is
				// non-empty, and otherwise request_failed. A missing ErrorInfo also shows
				// request_failed.
				ErrorInfo error = reply.getError();
				String note = null;
				if(error != null)
				{
					String code = error.getErrorCode();
					Utility.i(TAG, "" + error);
	    			if(("100011").equals(code))
	    			{
	    				note = getString(R.string.invalid_user);
	    			}
	    			else if(("201005").equals(code))
					{
	    				note = getString(R.string.username_not_valid);
					}
	    			else if(("201008").equals(code))
					{
	    				note = getString(R.string.email_not_valid);
					}
	    			else if(("201010").equals(code))
					{
	    				note = getString(R.string.user_already_exist);
					}
	    			else if(("201011").equals(code))
					{
	    				note = getString(R.string.email_already_registered);
					}
	    			else if(("201015").equals(code))
					{
	    				note = getString(R.string.user_and_email_not_match);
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
				else
				{
					note = getString(R.string.request_failed);
				}
				// Failure messages use a short toast, while the success and validation toasts are
				// long.
				Toast.makeText(ForgetPsw.this, note,Toast.LENGTH_SHORT).show();
			}
    	}
    }
    //异步找回密码请求
    ForgetPswTask mFindPswTask;
	
    /**
	 * Represents an asynchronous task that requests a password reset for
	 * the user.
	 */
	private class ForgetPswTask extends AsyncTask<Void, Void, ReplyInfo> {

		/**
		 * The trimmed name and email are fixed when the task is built, so later edits to the
		 * fields do not change the request already sent.
		 */
		private final String mName;
		private final String mEmail;

		public ForgetPswTask(String name, String email) {
			mName = name;
			mEmail = email;
			
		}

		@Override
		protected ReplyInfo doInBackground(final Void... params) {
			// Runs off the UI thread, so it must not touch views. Whatever reqFindPassword
			// returns, including null, is passed unchanged to onPostExecute.
			return UserController.instance().reqFindPassword(mName, mEmail);
		}

		@Override
		protected void onPostExecute(ReplyInfo reply) {
			// onPostExecute runs on the UI thread, which lets disposeForgetPswStatus close the
			// dialog, show toasts and finish the activity.
			disposeForgetPswStatus(reply);
		}
	}
}
