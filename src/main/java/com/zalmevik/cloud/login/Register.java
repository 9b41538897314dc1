/*
 * Lets a new user create an account. onRegister checks the four fields locally in a fixed order
 * and, when all pass, shows a spinner that cannot be cancelled and runs RegisterTask. That task
 * calls UserController.reqRegister off the UI thread with the trimmed username, password and
 * email. disposeRegStatus gets the reply on the UI thread. On success it stores an Account through
 * Preferences and shows a dialog whose OK button returns the username and password to the caller;
 * otherwise it turns the server error code into a toast. onDestroy cancels a running task and
 * closes the spinner.
 */
package com.zalmevik.cloud.login;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

/**
 * Register: Regist activity
 *
 */

public class Register extends Activity implements View.OnClickListener,TextWatcher{

    public static String TAG = "Cloud-Register";
    private EditText mUsernameView;
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mConfirmPassView;
    /**
     * Set only after a successful registration; the OK button listener reads it.
     */
    private Account mAccount;
    private Button mRegButton;
    private UsernameValidator mUsernameValidator = new UsernameValidator();
    private EmailAddressValidator mEmailValidator = new EmailAddressValidator();
    private PasswordValidator mPassValidator = new PasswordValidator();
    RegisterTask mRegisterTask;
    private ProgressDialog mDlg;

    /**
     * Started with startActivity, so the result set on success is not delivered back to
     * fromActivity.
     */
    public static void actionNewAccount(Activity fromActivity) {
        Intent i = new Intent(fromActivity, Register.class);
        fromActivity.startActivity(i);
    }

    /**
     * onCreate:called when activity created.
     * 
     * @param savedInstanceState Saved data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionbar = getActionBar();
        BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(this.getResources(), R.drawable.cloud_for_title_bg));
        actionbar.setBackgroundDrawable(bd);
        setContentView(R.layout.register);
        
        mUsernameView = (EditText)findViewById(R.id.username);
        mEmailView = (EditText)findViewById(R.id.email);
        mPasswordView = (EditText)findViewById(R.id.password);
        mConfirmPassView = (EditText)findViewById(R.id.confrimpassword);
        mUsernameView.setTypeface(Typeface.SANS_SERIF);
        mEmailView.setTypeface(Typeface.SANS_SERIF);
        mPasswordView.setTypeface(Typeface.SANS_SERIF);
        mConfirmPassView.setTypeface(Typeface.SANS_SERIF);
        mRegButton = (Button)findViewById(R.id.reg);
        mRegButton.setOnClickListener(this);
        // Every edit in any of the four fields triggers onTextChanged, which runs validateFields.
        mUsernameView.addTextChangedListener(this);
        mEmailView.addTextChangedListener(this);
        mPasswordView.addTextChangedListener(this);
        mConfirmPassView.addTextChangedListener(this);
        
        // These extra watchers have empty bodies.
        mPasswordView.addTextChangedListener(passWatcher);
        mConfirmPassView.addTextChangedListener(confirmpassWatcher);
        
        // An optional "user" extra fills in the username field in advance.
        String username = this.getIntent().getStringExtra("user");
        if (username != null) {
            mUsernameView.setText(username);
        }
        mUsernameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        
        mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        
        mConfirmPassView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
    }
    
    /**
     * onResume: called when activity resume.
     * 
     */
    @Override
    public void onResume() {
        super.onResume();
    }    

    /**
     * onDestroy: a registration still running reports to no screen, and its dialog is closed.
     * 
     */
    @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            // cancel(false) does not interrupt the network call, but AsyncTask then calls
            // onCancelled instead of onPostExecute, so disposeRegStatus does not run on a
            // destroyed activity.
            mRegisterTask.cancel(false);
        }
        // Closing the spinner here keeps it from outliving the activity window; the call does
        // nothing when no spinner is shown.
        showDlg(false);
        super.onDestroy();
    }
    
    /**
     * afterTextChanged: Implements TextWatcher.
     * 
     * @param s Input String
     */
    @Override
    public void afterTextChanged(Editable s) {
    }    
    
    /**
     * beforeTextChanged: Implements TextWatcher.
     * 
     * @param s Input String
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {}    
    
    /**
     * onTextChanged: Implements TextWatcher.
     * 
     * @param s Input String
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        validateFields();
    }    
    
    /**
     * validateFields: verify username/email/psssword.
     * @return if line one of three is infract,return false,else return true.
     */
    private boolean validateFields() {
            // Evaluates left to right and stops at the first false. The confirm field is checked
            // only for validity here, not for matching the password.
            return (Utility.isTextViewNotEmpty(mUsernameView)&&
                    Utility.isTextViewNotEmpty(mPasswordView)&&
                    mUsernameValidator.isValid(mUsernameView.getText().toString().trim())&&
                    mEmailValidator.isValid(mEmailView.getText().toString().trim())&&
                    mPassValidator.isValid(mPasswordView.getText().toString().trim())&&
                    mPassValidator.isValid(mConfirmPassView.getText().toString().trim()));
            
    }
    
    /**
     * onClick: Implemets OnClickListener.
     * 
     * @param v Clicked view.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg:
                onRegister();
                break;
            default:
        }
    }
    
    /**
     * A method to answer event of password edit event.
     */
    TextWatcher passWatcher = new TextWatcher(){
        @Override
        public void afterTextChanged(Editable s) {
            
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            
        }
    };
    
    /**
     * A method to answer event of confirm password edit event.
     */
    TextWatcher confirmpassWatcher = new TextWatcher(){
        @Override
        public void afterTextChanged(Editable s) {

        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            
        }
    };

    /**
     * Order of checks: all four fields non-empty, username, email, password length, password
     * characters, then the confirmation match. For example, password "ab1" triggers
     * pass_length_warning, while "abc 12345" passes both password checks because an inner space is
     * allowed.
     */
    private void onRegister() {
        if (!Utility.isTextViewNotEmpty(mUsernameView)||
        !Utility.isTextViewNotEmpty(mEmailView)||
        !Utility.isTextViewNotEmpty(mPasswordView)||
        !Utility.isTextViewNotEmpty(mConfirmPassView)){
            // Any empty field produces one generic toast, with no change of focus.
            Toast.makeText(this, R.string.note_can_not_null, Toast.LENGTH_LONG).show();
            return;
        }
        if (!mUsernameValidator.isValid(mUsernameView.getText().toString().trim())) {
            Toast.makeText(this, R.string.username_not_valid, Toast.LENGTH_LONG).show();
            mUsernameView.requestFocus();
        }else if (!mEmailValidator.isValid(mEmailView.getText().toString().trim())) {
            Toast.makeText(this, R.string.email_not_valid, Toast.LENGTH_LONG).show();
            mEmailView.requestFocus();
        }else if(mPasswordView.getText().toString().trim().length()<6){
            Toast.makeText(this, R.string.pass_length_warning, Toast.LENGTH_LONG).show();
            mPasswordView.requestFocus();
        }else if(!mPassValidator.isValid(mPasswordView.getText().toString().trim())){
            Toast.makeText(this, R.string.pass_not_valid, Toast.LENGTH_LONG).show();
            mPasswordView.requestFocus();
        }else if(mPasswordView.getText().toString().trim().length()<6){
            Toast.makeText(this, R.string.pass_length_warning, Toast.LENGTH_LONG).show();
            mPasswordView.requestFocus();
        }else if(!mPasswordView.getText().toString().trim().equals(mConfirmPassView.getText().toString().trim())){
            Toast.makeText(this, R.string.confirm_pass_failed, Toast.LENGTH_LONG).show();
            mPasswordView.requestFocus();
        }else {
            // The spinner cannot be cancelled, so Register cannot be tapped again during the
            // request.
            showDlg(true);   //request
            mRegisterTask = new RegisterTask(mUsernameView.getText().toString().trim(),
                    mPasswordView.getText().toString().trim(),
                    mEmailView.getText().toString().trim());
            mRegisterTask.execute();
        }
    }
    
    private void showDlg(boolean show){
        if(show){
            String strText = this.getString(R.string.registering);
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
     * Holds the trimmed values taken when the button was clicked.
     */
    private class RegisterTask extends AsyncTask<Void, Void, SignonReplyInfo> {
        private final String mName;
        private final String mPass;
        private final String mEmail;

        public RegisterTask(String name, String pass, String email) {
            mName = name;
            mPass = pass;
            mEmail = email;
        }

        @Override
        protected SignonReplyInfo doInBackground(Void... params) {
             SignonReplyInfo accountBack = null;
             // When UserController.instance() is null, the reply is null, which leads to the
             // reg_failed toast.
             if (UserController.instance() != null) {
                  accountBack = UserController.instance().reqRegister(mName, mPass, mEmail);
             }
              return accountBack;
        }

        @Override
        protected void onPostExecute(final SignonReplyInfo reply) {
            disposeRegStatus(reply);
        }
    }

    /**
     * A reply value of 0 means success; any other value goes to error-code mapping.
     */
    private void disposeRegStatus(SignonReplyInfo reply) {
        if (reply == null) {
            Utility.i(TAG, "disposeRegStatus reply == null");
            showDlg(false);
            Toast.makeText(this, R.string.reg_failed, Toast.LENGTH_LONG).show();
        } else {
            Utility.i(TAG, "disposeRegStatus getReply:"+reply.getReply());
                    if (reply.getReply() == 0) {
                        // The saved account uses the text in the views at reply time, not the
                        // task's copies.
                        Preferences mpref = Preferences.getPreferences(this);
                        mAccount = new Account(this);
                        mAccount.setUserName(mUsernameView.getText().toString().trim());
                        mAccount.setPassword(mPasswordView.getText().toString().trim());
                        mAccount.setEmail(mEmailView.getText().toString().trim());
                        // The account is saved before the dialog appears, so it is stored even if
                        // the user never presses OK.
                        mAccount.save(mpref);
                        showDlg(false);
                        // Only OK finishes the screen. It returns Utility.RESULT_CODE_REGISTER
                        // with a success extra plus the "user" and "pass" extras.
                        new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.reg_ok_to_login)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {                                
                                Intent data=new Intent();
                                data.putExtra(Utility.REGISTER_RESULT, Utility.OP_RESULT_SUCCESS);
                                data.putExtra("user", mAccount.getUsername());
                                data.putExtra("pass", mAccount.getPass());
                                setResult(Utility.RESULT_CODE_REGISTER, data);
                                finish();
                            }
                        })                            
                    .show();
                } else {
                    String message = null;
                    showDlg(false);
                    ErrorInfo err = reply.getError();
                    if (err != null) {
                        String code = err.getErrorCode();
                        Utility.i(TAG, "disposeRegStatus error code:"+code);
                        // Each listed code maps to a field-specific message. An unlisted code
                        // shows the server's error name alone, or request_failed when the name is
                        // empty.
                        if ("201005".equals(code)) {
                            message = this.getString(R.string.username_not_valid);
                        }
                        else if ("201008".equals(code)) {
                            message = this.getString(R.string.email_not_valid);
                        }
                        else if ("201009".equals(code)) {
                            message = this.getString(R.string.pass_not_valid);
                        }
                        else if ("201010".equals(code)) {
                            message = this.getString(R.string.user_already_exist);
                        }
                        else if ("201011".equals(code)) {
                            message = this.getString(R.string.email_already_registered);
                        }else if("100011".equals(code)){
                            message = this.getString(R.string.invalid_user);
                        }else {
                            if (err.getErrorName() != null&&err.getErrorName().length()!=0) {
                                message = err.getErrorName();
                            } else {
                                message = this.getString(R.string.request_failed);
                            }
                        }
                    }
                    // Covers a reply with no error info, and any empty message, by falling back to
                    // reg_failed.
                    if (message ==null||message.length() ==0) {
                        message = this.getString(R.string.reg_failed);
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
        }
    }    
}
