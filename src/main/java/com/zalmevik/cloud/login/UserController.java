/*
 * Wraps the HiCloud account and OAuth services in one shared controller that handles app
 * credentials, anonymous tokens, registration, login, password changes and token refresh.
 * initialize(Context) must run first. It creates the object that instance() returns and stores the
 * context and device id that the requests read. Each request builds a parameter map, calls one
 * remote service and checks for a zero status or reply. Whenever a call gets a new token, the
 * shared account service is swapped, so later calls go out under whichever token was set last. A
 * successful reqSignon stores the token through HiCloud and starts RefreshTimer, whose task calls
 * reqRefreshToken, which either reschedules itself or clears the stored token.
 */
package com.zalmevik.cloud.login;

import android.content.Context;

import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.MetaJson;
import com.zalmevik.cloud.TokenInfo;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.controller.XmlParser;
import com.zalmevik.hitv.hicloud.bean.account.AppCodeReply;
import com.zalmevik.hitv.hicloud.bean.account.OAuthInfo;
import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.factory.HiCloudServiceFactory;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;
import com.zalmevik.hitv.hicloud.service.OAuthService;
import com.zalmevik.hitv.hicloud.util.DeviceConfig;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class UserController {
    private static final String APP_KEY = "YOUR_APP_KEY"; 
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final int REFRESH_TIME_TEST = 600; //10minutes
    private static final int EXPIRE_TIME_TEST = 1200000; //20minutes
    private final boolean localtest = false;
    /**
     * There is one timer per controller, and its schedule method adds a task only while none is
     * recorded, so overlapping schedule calls collapse into one pending refresh.
     */
    private final RefreshTimer mTimer = new RefreshTimer();

    /**
     * The static fields are set by initialize and shared by every caller; getDeviceId and
     * reqRegister read mContext, so initialize must have run before them.
     */
    private static Context mContext;

    private HiCloudAccountService mAccountService = null;
    private OAuthService mOAuthService = null;
    /**
     * Anonymous token cached by grantClient, reused until setAnonymityToken replaces or clears it.
     */
    private String mAnonymityToken = null;
    private static UserController gInstance = null;
    private static XmlParser mParser = null;
    private static MetaJson mMetaJson = null;
    private static String mDeviceId = null;
    // 禁止外部初始化

    private UserController() {
    }
    /****************************	登陆注册相关业务	**********************************/
    /** 初始化,保存设备唯一标识码 */
    public static void initialize(Context context) {
        // Every call replaces the context and device id but keeps any existing instance, parser
        // and JSON helper.
        mContext = context;

        if(gInstance == null)
            gInstance = new UserController();
        if(mParser == null)
            mParser = new XmlParser();
        if(mMetaJson == null)
            mMetaJson = new MetaJson();
        mDeviceId = Utility.getDeviceId(mContext);
    }
    
    /**
     * Returns null until initialize has been called.
     */
    public static UserController instance(){
        return gInstance;
    }
    
    /**
     * Lazily creates a service with no token; once a login, refresh or validation call has
     * replaced it, the replacement is returned instead.
     */
    private HiCloudAccountService getAccountService() {
        if(mAccountService == null)
            mAccountService = createAccountServiceByToken(null);
        return mAccountService;
    }

    private void setAccountService(HiCloudAccountService service) {
        mAccountService = service;
    }

    private HiCloudAccountService createAccountServiceByToken(String token) {
        HiSDKInfo info = new HiSDKInfo();

        // A null token leaves the HiSDKInfo token unset, giving a service without user or client
        // credentials.
        if(token != null){
            info.setToken(token);
        }

        return HiCloudServiceFactory.getHiCloudAccountService(info);
    }

    /** 私有方法,获取APP凭证接口:reqAppCode */
    //if app code failed ,return null
    private String getAppCode() {
		String appcode = null;

        AppCodeReply appcodeReply = null;
		HiCloudAccountService service=getAccountService();
		if(service!=null){
			HashMap<String,String> requestParam=new HashMap<String,String>();
			requestParam.put("appKey",APP_KEY);
			requestParam.put("appSecret",APP_SECRET);
            appcodeReply = service.appAuth(requestParam);
		}
        // Null comes back when there is no service, no reply, a non-zero reply code or no code,
        // and callers take null as the signal to skip their own request.
        if(appcodeReply == null || appcodeReply.getReply() != 0 || appcodeReply.getCode() == null){
            Utility.w("Cloud", "reqAppAuth failed");
        }else{
            appcode = appcodeReply.getCode();
        }
		return appcode;
	}

    private OAuthService getOauthService() {
        // Created once without a token and reused; unlike the account service it is never
        // replaced.
        if(mOAuthService == null) {
            HiSDKInfo sdkinfo = new HiSDKInfo();
            mOAuthService = HiCloudServiceFactory.getOAuthService(sdkinfo);
        }
        return mOAuthService;
    }

    /**************** app  匿名登陆   接口*************/
	public String grantClient() {
        // Only the first successful call contacts the server; a failed call leaves the cache null,
        // so the next call tries again.
        if(mAnonymityToken == null) {
            OAuthService service = getOauthService();
            if(service != null) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("client_id", APP_KEY);
                params.put("client_secret", APP_SECRET);
                OAuthInfo oauth = service.grantClient(params);
                // The status is compared as the string "0"; any other result, including no reply,
                // is logged and the still-null cache is returned.
                if(oauth != null && "0".equals(oauth.getStatus())) {
                    mAnonymityToken = oauth.getAccessToken();
                }else {
                    Utility.w("Cloud", "grantClient failed");
                }
            }
        }
        return mAnonymityToken;
	}
    
    public void setAnonymityToken(String token) {
        mAnonymityToken = token;
    }

    /*****************	使用authorization_code机制请求token
   String	appCode	提供appcode
   String	client_id	注册的appkey
   String	client_secrect	注册的appsecret
   String	deviceid	设备唯一ID  *********************/
    public String grantAuthorizationCode() {
        String authorizationToken = null;
        // Makes two remote calls in order: the app code from getAppCode is exchanged, together
        // with the device id, for an access token. Null is returned if either step fails, and the
        // token is only returned, not stored.
        String appCode = getAppCode();
        OAuthService service = getOauthService();
        if (appCode != null && service != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("client_id", APP_KEY);
            params.put("client_secret", APP_SECRET);
            params.put("code", appCode);
            params.put("deviceid", getDeviceId());
            OAuthInfo authorization = service.grantAuthorizationCode(params);
            if(authorization != null && "0".equals(authorization.getStatus())){
                authorizationToken = authorization.getAccessToken();
            }else {
                Utility.w("Cloud", "grantAuthorizationCode failed");
            }
        }
        
        return authorizationToken;
    }
    
    /*** get device id  */
    public static String getDeviceId(){
        // Reads the id through DeviceConfig on every call, unlike reqSignon, which uses the id
        // cached by initialize, and reqRegister, which asks Utility.
        String deviceid = DeviceConfig.getDeviceId(mContext);
        Utility.w("Cloud", "---------deviceid :" + deviceid);
        return deviceid;
    }

    /**  注册 	接口	reqRegister*/  
    public SignonReplyInfo reqRegister(String loginName, String pwd, String email){
        SignonReplyInfo register = null;
        HiCloudAccountService service = getAccountService();
        String appCode = getAppCode();
        // Without an app code or a service no request is sent and null is returned; otherwise the
        // register reply is returned whatever its status.
        if(appCode != null && service != null) {
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("appCode", appCode);
            params.put("loginName", loginName);
            params.put("password", pwd);
            params.put("email", email);
            params.put("deviceId", Utility.getDeviceId(mContext));
            register = service.register(params);
        }
        return register;
    }

    /**
     * 使用OAuth2的密码模式登录，返回OAuthInfo类，
     * @param loginName 用户登录名
     * @param pwd 登录密码
     */
    public OAuthInfo reqLogin(String loginName, String pwd){
        OAuthInfo oauth = null;
        OAuthService service = getOauthService();
        
        if (service != null) {
            HashMap<String, String> value = new HashMap<String, String>();
            value.put("client_id", APP_KEY);
            value.put("client_secret", APP_SECRET);
            value.put("user_name", loginName);
            value.put("password", pwd);
            // On success the account service carries the user's token for later calls. Any failure,
            // including a missing service, clears the stored HiCloud token.
            oauth = service.grantPassword(value);
            if(oauth != null && "0".equals(oauth.getStatus())){
                TokenInfo tokeninfo = new TokenInfo();
                tokeninfo.username = loginName;
                tokeninfo.token = oauth.getAccessToken();
                tokeninfo.tokenExpireTime = oauth.getExpiresTime();
                // The TokenInfo built here only supplies the token for the new account service; no
                // refresh is scheduled on this path.
                setAccountService(createAccountServiceByToken(tokeninfo.token));
            }
            else 
                HiCloud.setToken(null);
        }else {
            HiCloud.setToken(null);
        }
        return oauth;
    }

    /** login 接口 */
    public SignonReplyInfo reqSignon(String loginName, String pwd) {
        SignonReplyInfo login = null;
        HiCloudAccountService service = getAccountService();
        String appcode = getAppCode();
        // Uses the device id cached by initialize, so a later change is not picked up until
        // initialize runs again.
        if (appcode != null && service != null) {
            HashMap<String, String> value = new HashMap<String, String>();
            value.put("appCode", appcode);
            value.put("loginName", loginName);
            value.put("password", pwd);
            value.put("deviceId", mDeviceId);
            login = service.signon(value);
            if(login != null && login.getReply() == 0){
                TokenInfo tokeninfo = new TokenInfo();
                tokeninfo.username = loginName;
                tokeninfo.token = login.getToken();
                tokeninfo.tokenCreateTime = login.getTokenCreateTime();
                tokeninfo.tokenExpireTime = login.getTokenExpireTime();
                HiCloud.setToken(tokeninfo);
                setAccountService(createAccountServiceByToken(tokeninfo.token));
                // Runs after the new token has been stored and the account service rebuilt with
                // it.
                Controller.instance().reset();
                // refresh 600 seconds before the token expires, or halfway through a shorter life
                long timeafter = login.getTokenExpireTime() > 600
                        ? login.getTokenExpireTime() - 600 : login.getTokenExpireTime() / 2;
                Utility.w("Cloud", "reqSignon refresh token after " + timeafter);
                // The delay is in milliseconds. For example, an expire time of 7200 gives 6600 s,
                // which is 6,600,000 ms, and 300 gives 150 s. Only an expire time under 0 makes
                // the delay negative, so the refresh runs at once on this thread.
                mTimer.schedule(timeafter * 1000);
            }else {
                HiCloud.setToken(null);
            }
        }else {
            HiCloud.setToken(null);
        }
        return login;
    }
    /* 验证用户名  */
    public ReplyInfo reqValidateUserName(String name) {
        ReplyInfo validate = null;
        // grantClient may hand back the cached token without contacting the server.
        String anonymityToken = grantClient();
        if(anonymityToken == null){
            Utility.w("Cloud", "reqValidateUserName-grantClient failed");
        }else {
            // Replaces the shared account service, so later calls through getAccountService, such
            // as reqModifyPassword, send the anonymous token until a login or refresh sets
            // another.
            setAccountService(createAccountServiceByToken(anonymityToken));
            HiCloudAccountService service = getAccountService();
            if (service != null) {
                HashMap<String, String> value = new HashMap<String, String>();
                value.put("loginName", name);
                validate = service.validateUserName(value);
            }
        }
        
        return validate;
    }    
    
    /* 验证E-mail是否被占用  */
    public ReplyInfo reqValidateEmail(String email) {
        ReplyInfo validate = null;
        String anonymityToken = grantClient();
        if(anonymityToken == null){
            Utility.w("Cloud", "reqValidateEmail-grantClient failed");
        }else {
            // Makes the same account-service swap as reqValidateUserName.
            setAccountService(createAccountServiceByToken(anonymityToken));
            HiCloudAccountService service = getAccountService();
            if (service != null) {
                HashMap<String, String> value = new HashMap<String, String>();
                value.put("email", email);
                validate = service.validateEmail(value);
            }
        }

        return validate;
    }

    /**
     * Makes at most two attempts. For example, if the first reply carries error 100026, the cached
     * token is dropped and the loop asks grantClient for a new one; if the second reply carries
     * 100026 or 202010 again, the loop ends and null is returned.
     */
    public ReplyInfo reqFindPassword(String userName, String email) {
        ReplyInfo msg = null;
        // retry once with a fresh anonymous token if the current one is rejected
        for(int i =0 ;i < 2; i++){
            String anonymityToken = grantClient();
            if(anonymityToken == null){
                Utility.w("Cloud", "findPassword-grantClient failed");
                return null;
            }else {
                setAccountService(createAccountServiceByToken(anonymityToken));
                HiCloudAccountService service = getAccountService();
                if (service == null) 
                    return null;
                HashMap<String, String> value = new HashMap<String, String>();
                value.put("loginName", userName);
                value.put("email", email);
                msg = service.findPassword(value);
                // No reply or a reply of 0 is returned as is, and so is a failure without ErrorInfo
                // or with any other error code.
                if (msg == null || msg.getReply() == 0) 
                    return msg;
                ErrorInfo info = msg.getError();
                if (info == null) 
                    return msg;
                String errorcode = info.getErrorCode();
                Utility.i("Cloud", errorcode + "");
                if (("100026".equals(errorcode)) || ("202010".equals(errorcode))) {
                    // Dropping the cached token makes the next grantClient() request a new one.
                    setAnonymityToken(null); continue;
                }
                return msg;
            }
        }
        // Reached only when both attempts were rejected with one of the two retry codes.
        return null;
    }

    /** modify password 	接口	ModifyPassword	*/  
    public ReplyInfo reqModifyPassword(String oldpwd, String newpwd){
        ReplyInfo modipwd = null;
        // Runs on the current account service, which carries the user's token after a login.
        HiCloudAccountService service = getAccountService();
        if(service != null) {
            HashMap<String, String> value = new HashMap<String, String>();
            value.put("oldPwd", oldpwd);
            value.put("newPwd", newpwd);
            // Returns null when there is no service; otherwise whatever modifyPassword gives,
            // without a status check.
            modipwd = service.modifyPassword(value);
        }
        return modipwd;
    }
    
    /** Refresh token  */ 
    /** 刷新用户TOKEN */
    public void reqRefreshToken() {
        // Runs on the timer's background thread when RefreshTask calls it, or on the caller's
        // thread when a negative delay makes schedule call it directly.
        HiCloudAccountService service =getAccountService();
        if (service != null) {
            Utility.w("Cloud", "now refresh token ------");
            SignonReplyInfo info = service.refreshToken();
            // A missing or non-zero reply, or no stored token (a failed login cleared it), clears
            // the stored token and the recorded task, and schedules no further refresh.
            if ((info == null) || (info.getReply() != 0) || (HiCloud.getToken() == null)) {
                HiCloud.setToken(null);
                mTimer.clear();
            } else {
                // The stored token's fields are updated in place and then stored back.
                TokenInfo tokeninfo = HiCloud.getToken();
                tokeninfo.token = info.getToken();
                tokeninfo.tokenCreateTime = info.getTokenCreateTime();
                tokeninfo.tokenExpireTime = info.getTokenExpireTime();
                HiCloud.setToken(tokeninfo);
                setAccountService(createAccountServiceByToken(tokeninfo.token));
                // Uses the same rule as reqSignon: an expire time of 1000 gives 400 s, and 500
                // gives 250 s.
                long timeafter = info.getTokenExpireTime() > 600
                        ? info.getTokenExpireTime() - 600 : info.getTokenExpireTime() / 2;
                Utility.w("Cloud", "reqRefreshToken refresh token after " + timeafter);
                // The running task is still recorded, and schedule adds nothing while one is
                // recorded, so without this clear no further refresh would be set.
                mTimer.clear();
                mTimer.schedule(timeafter * 1000);
            }
        }else {
            // Without a service the stored token is cleared but the timer's record is left as it
            // is.
            HiCloud.setToken(null);
        }
    }

    /**
     * A Timer that records at most one task it has added; schedule is synchronized, so two threads
     * cannot both see no task and each add one.
     */
    class RefreshTimer extends Timer {
        protected void clear(){
            // Only forgets the recorded task; a task already handed to the Timer still runs at its
            // time.
            timerTask = null;
        }
        private TimerTask timerTask = null;
        protected synchronized void schedule(long delay) {
            if (timerTask == null) {
                if (delay < 0) {
                    reqRefreshToken();
                }else {
                    timerTask = new RefreshTask();
                    this.schedule(timerTask, delay);
                }
            }
        }
    }
    /**
     * An inner class, so each run calls reqRefreshToken on the enclosing controller from the
     * Timer's thread.
     */
    class RefreshTask extends TimerTask{
        public void run() {
            reqRefreshToken();
        }
    }
}
