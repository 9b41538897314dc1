/*
 * Calls UserController's account requests directly against the server started by StandIns.start
 * and checks reply codes and the stored token. Each test registers a name built from
 * System.nanoTime and then probes one request: success gives reply 0 or status "0", and refusals
 * give error codes, for example 201009 for a wrong password and 201010 for a taken name. The token
 * tests shorten the token's life through the system property stubs.account.lifetime and always
 * clear it in finally, so later tests get the default.
 */
package com.zalmevik.cloud.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zalmevik.cloud.AppState;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

/** UserController's account jobs through the SDK against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserControllerTest {

    private final String name = "uc" + System.nanoTime();
    private final String email = name + "@example.org";
    private UserController users;

    @Before
    public void setUp() {
        StandIns.start();
        UserController.initialize(RuntimeEnvironment.getApplication());
        // Built only when absent, since an earlier test in the same run may already have made one.
        if (Controller.instance() == null) {
            Controller.initialize(RuntimeEnvironment.getApplication(), Controller.DataFetchMode.FAST_MODE);
        }
        users = UserController.instance();
    }

    @After
    public void tearDown() throws Exception {
        AppState.clear();
    }

    private void register() {
        assertEquals(0, users.reqRegister(name, "secret1", email).getReply());
    }

    @Test
    public void reqRegisterRefusesATakenName() {
        register();
        // A taken name is refused with 201010 even when the email is new.
        assertEquals("201010", users.reqRegister(name, "secret1", "x" + email).getError().getErrorCode());
    }

    @Test
    public void reqLoginChecksThePassword() {
        register();
        assertEquals("0", users.reqLogin(name, "secret1").getStatus());
        assertEquals("201009", users.reqLogin(name, "wrong").getErrorInfo().getErrorCode());
    }

    @Test
    public void reqFindPasswordChecksTheEmail() {
        register();
        assertEquals("201015", users.reqFindPassword(name, "x" + email).getError().getErrorCode());
        assertEquals(0, users.reqFindPassword(name, email).getReply());
    }

    @Test
    public void reqModifyPasswordActsForTheLoggedInUser() {
        register();
        users.reqLogin(name, "secret1");
        // For the logged-in user, a wrong old password is refused with 201009, and the right one
        // changes the password, as the login after it shows.
        assertEquals("201009", users.reqModifyPassword("wrong", "secret2").getError().getErrorCode());
        assertEquals(0, users.reqModifyPassword("secret1", "secret2").getReply());
        assertEquals("0", users.reqLogin(name, "secret2").getStatus());
    }

    @Test
    public void reqValidateUserNameAndEmail() {
        register();
        assertEquals("201010", users.reqValidateUserName(name).getError().getErrorCode());
        assertEquals(0, users.reqValidateUserName(name + "x").getReply());
        // A taken email gives 201011, the email's own code, separate from the name's 201010.
        assertEquals("201011", users.reqValidateEmail(email).getError().getErrorCode());
        assertEquals(0, users.reqValidateEmail("x" + email).getReply());
    }

    @Test
    public void reqSignonStoresTokenAndReqRefreshTokenRenewsIt() {
        register();
        SignonReplyInfo signon = users.reqSignon(name, "secret1");
        assertEquals(0, signon.getReply());
        assertEquals(signon.getToken(), HiCloud.getToken().token);
        users.reqRefreshToken();
        // The refresh replaces the token; the second refresh works from the renewed one and keeps
        // the user name.
        assertNotEquals(signon.getToken(), HiCloud.getToken().token);
        users.reqRefreshToken(); // with the renewed token
        assertEquals(name, HiCloud.getToken().username);
    }

    @Test
    public void aShortTokenLifetimeIsRefreshedLaterNotAtOnce() {
        // With 300 here, the token stored right after sign-on is still the sign-on token, so no
        // refresh ran straight away.
        System.setProperty("stubs.account.lifetime", "300");
        try {
            register();
            SignonReplyInfo signon = users.reqSignon(name, "secret1");
            assertEquals(signon.getToken(), HiCloud.getToken().token);
        } finally {
            System.clearProperty("stubs.account.lifetime");
        }
    }

    @Test
    public void timedRefreshGoesOnAfterAFailedRefreshOrLogin() throws Exception {
        System.setProperty("stubs.account.lifetime", "601"); // the refresh comes a second after sign-on
        try {
            register();
            users.reqValidateUserName(name + "x");
            users.reqRefreshToken(); // fails on the anonymous token
            users.reqSignon(name, "secret1");
            users.reqLogin(name, "wrong"); // clears the stored token before the timed refresh
            // Each two-second sleep outlasts the one-second delay before the timed refresh; the
            // stored token must differ from the latest sign-on token, so the timer kept running
            // after the failed refresh and the failed login.
            Thread.sleep(2000);
            String token = users.reqSignon(name, "secret1").getToken();
            Thread.sleep(2000);
            assertNotEquals(token, HiCloud.getToken().token);
        } finally {
            System.clearProperty("stubs.account.lifetime");
        }
    }
}
