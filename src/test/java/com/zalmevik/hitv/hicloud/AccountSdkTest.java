/*
 * Drives the account and OAuth services from HiCloudServiceFactory through helpers that build each
 * call's parameter map. account(token) puts a token in a fresh HiSDKInfo, so the token a call
 * carries decides what it may do, while oauth() carries none. Each registration or sign-on first
 * fetches an app code with appAuth. OAuthInfo reports a string status and getErrorInfo, while the
 * reply beans report an int reply and getError.
 */
package com.zalmevik.hitv.hicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.zalmevik.hitv.hicloud.bean.account.OAuthInfo;
import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.factory.HiCloudServiceFactory;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;
import com.zalmevik.hitv.hicloud.service.OAuthService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import stubs.SdkServer;

/** The account SDK's OAuth grants and account calls against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSdkTest {

    /**
     * JUnit makes a new instance per test, so each test registers a clock-based name that no other
     * test has used.
     */
    private final String name = "user" + System.nanoTime();
    private final String email = name + "@example.org";

    @Before
    public void setUp() {
        SdkServer.start();
    }

    /**
     * Pairs keys with values: map("a", "1") gives {a=1}, a repeated key keeps its last value, and
     * an odd count throws ArrayIndexOutOfBoundsException. It is static and package-private so
     * OtherServicesSdkTest can import it.
     */
    static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static HiCloudAccountService account(String token) {
        HiSDKInfo info = new HiSDKInfo();
        info.setToken(token);
        return HiCloudServiceFactory.getHiCloudAccountService(info);
    }

    private static OAuthService oauth() {
        return HiCloudServiceFactory.getOAuthService(new HiSDKInfo());
    }

    private OAuthInfo login(String password) {
        return oauth().grantPassword(map("client_id", "k", "client_secret", "s", "user_name", name, "password", password));
    }

    /**
     * Each call gets a new app code, so register and signon never share one.
     */
    private String appCode() {
        return account(null).appAuth(map("appKey", "k", "appSecret", "s")).getCode();
    }

    /** Registers the test's user with password "secret1"; returns the register reply. */
    private SignonReplyInfo register() {
        return account(null).register(map("appCode", appCode(), "loginName", name, "password", "secret1",
                "email", email, "deviceId", "d1"));
    }

    @Test
    public void registeredUserLogsInAndErrorsReachErrorInfo() {
        assertEquals(0, register().getReply());
        OAuthInfo ok = login("secret1");
        assertEquals("0", ok.getStatus());
        assertNotNull(ok.getAccessToken());
        assertEquals(7200, ok.getExpiresTime());

        OAuthInfo wrong = login("wrong");
        assertEquals("1", wrong.getStatus());
        assertEquals("201009", wrong.getErrorInfo().getErrorCode());
        assertEquals("password is wrong", wrong.getErrorInfo().getErrorName());
        // Registering the same name again fails with 201010; SignonReplyInfo is a ReplyInfo, so
        // the same getError reads it.
        ReplyInfo again = register();
        assertEquals(1, again.getReply());
        assertEquals("201010", again.getError().getErrorCode());
        assertEquals("user name is taken", again.getError().getErrorName());
    }

    @Test
    public void anonymousTokenValidatesAndFindsPassword() {
        register();
        HiCloudAccountService service = account(oauth().grantClient(map("client_id", "k", "client_secret", "s")).getAccessToken());
        // 201010 marks a taken name, 201011 a taken email and 201015 an email that does not match
        // the name; the unregistered name + "x" answers 0.
        assertEquals("201010", service.validateUserName(map("loginName", name)).getError().getErrorCode());
        assertEquals(0, service.validateUserName(map("loginName", name + "x")).getReply());
        assertEquals("201011", service.validateEmail(map("email", email)).getError().getErrorCode());
        assertEquals("201015", service.findPassword(map("loginName", name, "email", "x" + email)).getError().getErrorCode());
        assertEquals(0, service.findPassword(map("loginName", name, "email", email)).getReply());
        // An unknown token such as "none" is refused with 100026.
        assertEquals("100026", account("none").findPassword(map("loginName", name, "email", email)).getError().getErrorCode());
    }

    @Test
    public void signonTokenModifiesPasswordAndRefreshes() {
        register();
        SignonReplyInfo signon = account(null).signon(map("appCode", appCode(), "loginName", name, "password", "secret1", "deviceId", "d1"));
        assertEquals(0, signon.getReply());
        HiCloudAccountService service = account(signon.getToken());
        assertEquals("201009", service.modifyPassword(map("oldPwd", "wrong", "newPwd", "secret2")).getError().getErrorCode());
        assertEquals(0, service.modifyPassword(map("oldPwd", "secret1", "newPwd", "secret2")).getReply());
        assertEquals("0", login("secret2").getStatus());

        // Refreshing gives a new token; the second call still carries the old one and gets 100026,
        // so a refresh spends the token it used.
        SignonReplyInfo refreshed = service.refreshToken();
        assertEquals(0, refreshed.getReply());
        assertNotEquals(signon.getToken(), refreshed.getToken());
        assertEquals("100026", service.refreshToken().getError().getErrorCode());
    }

    @Test
    public void authorizationCodeGrantAndWebSignonUrl() {
        // An app code from appAuth is accepted as the authorization code; this grant takes a
        // lowercase deviceid key.
        assertEquals("0", oauth().grantAuthorizationCode(map("client_id", "k", "client_secret", "s", "code", appCode(), "deviceid", "d1")).getStatus());
        assertEquals("100026", oauth().grantAuthorizationCode(map("client_id", "k", "client_secret", "s", "code", "none", "deviceid", "d1")).getErrorInfo().getErrorCode());
        // With no parameters the URL is the base with its trailing '&'.
        assertEquals("https://localhost/authorize?response_type=code&", oauth().getWebSignonUrl(new HashMap<String, String>()));
    }
}
