/*
 * Drives the account screens through Phone.run step strings (type into a field by id, click,
 * dialog, menu, start, back, wait) and then checks the screen on top, field text, toasts, the
 * stored accounts and the token store. Each test uses a user name made unique by System.nanoTime,
 * so accounts registered by earlier runs never clash, and register() creates the account directly
 * through UserController when a test needs one ready. setUp marks the guide as seen and waits
 * three seconds after launch before any step runs.
 */
package com.zalmevik.cloud.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zalmevik.cloud.AccountInfoActivity;
import com.zalmevik.cloud.AppState;
import com.zalmevik.cloud.Debug;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.HisenseCloudList;
import com.zalmevik.cloud.Phone;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log in, register, the two password screens, the main screen's menu and account info. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final String name = "u" + System.nanoTime();
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        AppState.seenGuide();
        phone.launch();
        phone.run("wait 3000");
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
        AppState.clear();
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    private void register() {
        // Reply 0 is a successful registration, the same value UserControllerTest expects.
        assertEquals(0, UserController.instance().reqRegister(name, "secret1", name + "@example.org").getReply());
    }

    private String lastToast() {
        // Throws when no toast was shown, since the index becomes -1.
        return phone.toasts().get(phone.toasts().size() - 1);
    }

    @Test
    public void registerReturnsNameAndPasswordToLogin() throws Exception {
        phone.run("type username " + name, "click reg", "type email " + name + "@example.org",
                "type password secret1", "type confrimpassword secret1", "click reg", "wait 1000", "dialog OK");
        assertEquals(Login.class, phone.top().getClass());
        assertEquals(name, text(R.id.username));
        assertEquals("secret1", text(R.id.password));
        // The account stored by registration keeps the email but has a null password; the password
        // reaches Login only through its field.
        assertEquals(name + "@example.org", Preferences.getPreferences(app).getAccountByUsername(name).getEmail());
        assertNull(Preferences.getPreferences(app).getAccountByUsername(name).getPass());
    }

    @Test
    public void loginStoresTheTokenAndRemembersThePassword() throws Exception {
        register();
        // An account saved with an older password; after a login with save_pass clicked, getPass
        // must return secret1, so the save overwrites it.
        Account stale = new Account(app);
        stale.setUserName(name);
        stale.setPassword("stale1");
        stale.save(Preferences.getPreferences(app));
        phone.run("type username " + name, "type password wrong12", "click log", "wait 1000");
        assertEquals(app.getString(R.string.pass_not_valid), lastToast());
        phone.run("type password secret1", "click save_pass", "click log", "wait 2000");
        assertEquals(HisenseCloudList.class, phone.top().getClass());
        assertEquals(name, HiCloud.getTokenFromDB().username);
        // The stored token has to expire later than now.
        assertTrue(HiCloud.getTokenFromDB().tokenExpireTime > System.currentTimeMillis());
        Account account = Preferences.getPreferences(app).getAccountByUsername(name);
        assertEquals("secret1", account.getPass());
    }

    @Test
    public void findPasswordNeedsTheMatchingEmail() throws Exception {
        register();
        phone.run("type username " + name, "click findPsw", "type forget_psw_email x@example.org", "click forget_psw_send", "wait 1000");
        assertEquals(app.getString(R.string.user_and_email_not_match), lastToast());
        phone.run("type forget_psw_email " + name + "@example.org", "click forget_psw_send", "wait 1000");
        assertEquals(app.getString(R.string.find_psw_success_hint), lastToast());
        assertEquals(Login.class, phone.top().getClass());
        assertEquals(name, text(R.id.username));
    }

    @Test
    public void changePasswordSwitchAccountAndAccountInfo() throws Exception {
        register();
        phone.run("type username " + name, "type password secret1", "click log", "wait 2000",
                "start .login.ModifyPsw", "type modify_psw_old_psw_EditText secret1",
                "type modify_psw_new_psw_EditText secret2", "type modify_psw_confirm_new_psw_EditText secret2",
                "click modify_psw_ok", "wait 1000");
        assertEquals(app.getString(R.string.modify_psw_success_hint), lastToast());
        // The new password now logs in through UserController with status "0".
        assertEquals("0", UserController.instance().reqLogin(name, "secret2").getStatus());

        phone.run("menu " + app.getString(R.string.menu_account_info), "wait 1000");
        assertEquals(AccountInfoActivity.class, phone.top().getClass());
        assertEquals(name, ((AccountInfoActivity) phone.top()).findPreference("user").getSummary());
        assertEquals("2.00G", ((AccountInfoActivity) phone.top()).findPreference("total").getSummary());

        phone.run("back", "menu " + app.getString(R.string.menu_conver_account), "dialog OK", "wait 1000");
        assertEquals(Login.class, phone.top().getClass());
        // Switching account clears the stored token, and the old password no longer logs in.
        assertNull(HiCloud.getTokenFromDB());
        assertNotEquals("0", UserController.instance().reqLogin(name, "secret1").getStatus());
    }

    @Test
    public void theDebugNameOpensTheLogSwitchesAndTheRowOpensTheBrowser() throws Exception {
        phone.run("click baidu");
        // The baidu row hands an ACTION_VIEW intent to another app.
        assertEquals(Intent.ACTION_VIEW, phone.otherApps.get(0).getAction());
        // With this user name, log followed by debug_c opens Debug.
        phone.run("type username hisensedebug", "click log", "click debug_c");
        assertEquals(Debug.class, phone.top().getClass());
        assertTrue(Utility.c);
    }

    @Test
    public void cloudLoginScreenLogsInAndOut() throws Exception {
        phone.run("start .login.BaiduLogin", "click btnimplictibind", "wait 1000");
        assertEquals(HisenseCloudList.class, phone.top().getClass());
        assertNotNull(HiCloud.getTokenFromDB());
        phone.run("start .login.BaiduLogin", "click btnlogout", "wait 1000");
        // The toast text is matched exactly as the screen shows it.
        assertEquals("Logout sucessed", lastToast());
        assertNull(HiCloud.getTokenFromDB());
    }
}
