/*
 * Lets a user change their password. The confirm button runs a chain of local checks on three
 * fields. Only when every check passes does it show a spinner that cannot be cancelled and start a
 * background task that calls UserController.reqModifyPassword with the trimmed old and new
 * passwords. The reply comes back on the UI thread to disposeModifyPswStatus, which closes the
 * spinner. It then either finishes with a success extra or turns the reply's error code into a
 * toast and keeps the screen open. The Back key finishes with a fail extra, so on both of these
 * exits the caller gets a value under Utility.MODIFY_PSW_RESULT.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

/**
 * ModifyPsw:Activity of modifying password
 * 
 *
 */

public class ModifyPsw extends Activity implements View.OnClickListener{
    public static String TAG = "Cloud";
    private EditText mOldPswView;
    private EditText mNewPswView;
    private EditText mNewConfirmPswView;
    private Button mConfirmButton;
    /**
     * Spinner shown while a request runs. It is null when none is shown, so showDlg(false) can be
     * called more than once without effect.
     */
    private ProgressDialog mDlg;    
    /**
     * One validator serves for both the old and the new password.
     */
    private PasswordValidator mPassValidator = new PasswordValidator();
    
    /**
     * called when activity created
     * 
     * @param savedInstanceState Saved data
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionbar = getActionBar();
        // Assumes the theme provides an action bar; getActionBar() returns null otherwise, and the
        // next line would then throw.
        BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.cloud_for_title_bg));
        actionbar.setBackgroundDrawable(bd);
        setContentView(R.layout.modify_psw);
        
        // These ids must exist in the modify_psw layout, or the later setTypeface calls fail with
        // a NullPointerException.
        mOldPswView = (EditText)findViewById(R.id.modify_psw_old_psw_EditText);
        mNewPswView = (EditText)findViewById(R.id.modify_psw_new_psw_EditText);
        mNewConfirmPswView = (EditText)findViewById(R.id.modify_psw_confirm_new_psw_EditText);
        
        mOldPswView.setTypeface(Typeface.SANS_SERIF);
        mNewPswView.setTypeface(Typeface.SANS_SERIF);
        mNewConfirmPswView.setTypeface(Typeface.SANS_SERIF);
        
        mConfirmButton = (Button)findViewById(R.id.modify_psw_ok);
        // The activity itself is the click listener, and onClick dispatches on the view id.
        mConfirmButton.setOnClickListener(this);
        
        // Set a default focus location
        mOldPswView.requestFocus();
    }
    
    /**
     * called when activity show
     * 
     */
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * called when a key is pressed
     * 
     * @param keyCode Keycode
     * @param event keyevent
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back is consumed here. It reports a fail result under Utility.RESULT_CODE_MODIFY_PSW and
        // finishes, and it returns before super so the default back handling does not also run.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            Intent data=new Intent();
            data.putExtra(Utility.MODIFY_PSW_RESULT, Utility.OP_RESULT_FAIL);
            setResult(Utility.RESULT_CODE_MODIFY_PSW, data);
            finish();
            return true;
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

      /**
       * processing click event
       * 
       * @param v 
       */   
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.modify_psw_ok:
            onModifyPassword();
            break;
        default:
        }
    }

    /**
     * The most recently started request; each new confirm replaces this reference.
     */
    ModifyPswTask mModifyPswTask;
    
    /**
     * Checks run in a fixed order: all three fields non-empty, then the old and new passwords
     * valid, then their length, then the confirmation matching. The first failure shows a toast,
     * usually moves focus to the offending field, and stops. For example, new "secret12" with
     * confirm " secret12 " trims to equal strings, so the task starts.
     */
    private void onModifyPassword() {
        if(!Utility.isTextViewNotEmpty(mOldPswView)){
            Toast.makeText(this, R.string.note_pass_can_not_null, Toast.LENGTH_LONG).show();
            mOldPswView.requestFocus();
        }else if(!Utility.isTextViewNotEmpty(mNewPswView)){
            Toast.makeText(this, R.string.note_pass_can_not_null, Toast.LENGTH_LONG).show();
            mNewPswView.requestFocus();
        }else if(!Utility.isTextViewNotEmpty(mNewConfirmPswView)){
            Toast.makeText(this, R.string.note_pass_can_not_null, Toast.LENGTH_LONG).show();
            mNewConfirmPswView.requestFocus();
        }else if(!mPassValidator.isValid(mOldPswView.getText().toString().trim())){
            Toast.makeText(this, R.string.pass_not_valid, Toast.LENGTH_LONG).show();
            mOldPswView.requestFocus();
        }else if(!mPassValidator.isValid(mNewPswView.getText().toString().trim())){
            Toast.makeText(this, R.string.pass_not_valid, Toast.LENGTH_LONG).show();
            mNewPswView.requestFocus();
        }else if(mOldPswView.getText().toString().trim().length()<6){
            Toast.makeText(this, R.string.pass_length_warning, Toast.LENGTH_LONG).show();
            mOldPswView.requestFocus();
        }else if(mNewPswView.getText().toString().trim().length()<6){
            Toast.makeText(this, R.string.pass_length_warning, Toast.LENGTH_LONG).show();
            mNewPswView.requestFocus();
        }else if(!mNewPswView.getText().toString().trim().equals(mNewConfirmPswView.getText().toString().trim())){
            Toast.makeText(this, R.string.confirm_pass_failed, Toast.LENGTH_LONG).show();
        }else {
            // The spinner cannot be cancelled, which blocks further taps until the reply arrives.
            showDlg(true);
            mModifyPswTask = new ModifyPswTask(mOldPswView.getText().toString().trim(), mNewPswView.getText().toString().trim());
            mModifyPswTask.execute();
        }
    }
    
    /**
     * doInBackground runs off the UI thread, and onPostExecute delivers the reply back on the UI
     * thread.
     */
    private class ModifyPswTask extends AsyncTask<Void, Void, ReplyInfo> {
        private final String mOldPsw;
        private final String mNewPsw;

        public ModifyPswTask(String oldPsw, String newPsw) {
            mOldPsw = oldPsw;
            mNewPsw = newPsw;
        }

        @Override
        protected ReplyInfo doInBackground(Void... arg0) {
            // A null reply here leads to the request_failed toast in disposeModifyPswStatus.
            return UserController.instance().reqModifyPassword(mOldPsw, mNewPsw);
        }

        @Override
        protected void onPostExecute(final ReplyInfo reply) {
            disposeModifyPswStatus(reply);
        }
    }
    
    private void showDlg(boolean show){
        if(show){
            String strText = this.getString(R.string.requesting);
            mDlg = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            mDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDlg.setCancelable(false);
            mDlg.setMessage(strText);
            mDlg.show();
        }else{
            if(mDlg!=null){
                try{
                    mDlg.dismiss();
                }catch(Exception ex){}
                mDlg = null;
            }
        }
    }
    
    /**
     * A reply value of 0 means success; any other value is treated as an error.
     */
    private void disposeModifyPswStatus(ReplyInfo reply){
        showDlg(false);
        if (reply == null) {
            Utility.i(TAG, "disposeForgetPswStatus reply == null");
            Toast.makeText(this, R.string.request_failed, Toast.LENGTH_LONG).show();
        } else {
            Utility.i(TAG, "disposeForgetPswStatus getStatus:" + reply.getReply());
            if(reply.getReply() == 0){
                Toast.makeText(this, R.string.modify_psw_success_hint, Toast.LENGTH_LONG).show();
                Intent data=new Intent();
                data.putExtra(Utility.MODIFY_PSW_RESULT, Utility.OP_RESULT_SUCCESS);
                // Success reports RESULT_FIRST_USER, while the Back path uses
                // Utility.RESULT_CODE_MODIFY_PSW, so callers tell the outcomes apart through the
                // MODIFY_PSW_RESULT extra.
                setResult(RESULT_FIRST_USER, data);
                finish();
            }else{
                String message = null;
                ErrorInfo err = reply.getError();
                if (err != null) {
                    String code = err.getErrorCode();
                    Utility.i(TAG, "" + err);
                    // Pairs of codes share one message. Any unlisted code with a non-empty error
                    // name is shown as the code, a space and the name; otherwise request_failed is
                    // shown.
                    if ("201005".equals(code)||
                            "201008".equals(code)) {
                        message = this.getString(R.string.username_not_valid);
                    } else if ("201010".equals(code)||
                            "201011".equals(code)) {
                        message = this.getString(R.string.user_already_exist);
                    }else if("100011".equals(code)){
                        message = this.getString(R.string.invalid_user);
                    }else if("202011".equals(code)){
                        message = this.getString(R.string.unexist_user);
                    } else {
                        if (err.getErrorName() != null&&err.getErrorName().length()!=0) {
                            message = err.getErrorCode()+" "+err.getErrorName();
                        } else {
                            message = this.getString(R.string.request_failed);
                        }
                    }
                }else{
                    // When there is no error info, a generic message is shown and the screen stays
                    // open so the user can try again.
                    message = this.getString(R.string.request_failed);
                }
        
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
