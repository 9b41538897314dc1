/*
 * Checks where Welcome sends the user: the first-run guide, Login when there is no token or an
 * expired one, and the main list when the token is valid. Each test drives a fresh Phone, and
 * AppState is cleared afterwards so the guide flag and token do not carry over. AppState.seenGuide
 * skips the guide, and token stores an expiry in epoch milliseconds.
 */
package com.zalmevik.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalmevik.cloud.login.Login;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start at Welcome: the first-run guide and the routing by the stored token. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
        // AppState is used through static calls, so without this a token or the seen-guide flag
        // would leak into later tests.
        AppState.clear();
    }

    /**
     * The token text does not matter here; only the expiry decides the route.
     */
    private void token(long expires) {
        AppState.signIn("t", expires);
    }

    @Test
    public void firstLaunchShowsTheGuideWhoseLastPageOpensLogin() throws Exception {
        phone.launch();
        phone.run("wait 3000");
        assertEquals(GuideActivity.class, phone.top().getClass());
        // Four swipes bring the pager to the page that holds whats_new_start_btn, which the click
        // below needs.
        for (int page = 0; page < 4; page++) {
            phone.run("swipe whatsnew_viewpager");
        }
        phone.run("click whats_new_start_btn");
        assertEquals(Login.class, phone.top().getClass());
        assertFalse(HiCloud.getIsFirstLaunch());
    }

    @Test
    public void withoutTokenTheSplashLeadsToLogin() throws Exception {
        AppState.seenGuide();
        phone.launch();
        // These two waits bracket the splash delay: Welcome is still on top at 2900 ms, and Login
        // is on top by 3100 ms.
        phone.run("wait 2900");
        assertEquals(Welcome.class, phone.top().getClass());
        phone.run("wait 200");
        assertEquals(Login.class, phone.top().getClass());
    }

    @Test
    public void backOnTheSplashOpensNothingLater() throws Exception {
        AppState.seenGuide();
        phone.launch();
        // Back comes at 1000 ms, and the total reaches 3500 ms, past the routing point near 3000
        // ms. A null top shows the pending route was cancelled and never opened anything.
        phone.run("wait 1000", "back", "wait 2500");
        assertNull(phone.top());
    }

    @Test
    public void anExpiredTokenIsDroppedBeforeLogin() throws Exception {
        AppState.seenGuide();
        // The token expired one second ago, so it should be removed and a toast shown.
        token(System.currentTimeMillis() - 1000);
        phone.launch();
        phone.run("wait 3000");
        assertEquals(Login.class, phone.top().getClass());
        assertNull(HiCloud.getTokenFromDB());
        assertEquals(app.getString(R.string.invalid_access_token), phone.toasts().get(0));
    }

    @Test
    public void aValidTokenOpensTheMainScreenAndBackCloses() throws Exception {
        AppState.seenGuide();
        // 3600000 ms puts the expiry one hour in the future.
        token(System.currentTimeMillis() + 3600000);
        phone.launch();
        phone.run("wait 3000");
        assertEquals(HisenseCloudList.class, phone.top().getClass());
        phone.run("back");
        assertNull(phone.top());
    }

    @Test
    public void downloadCompletedResetsTheSearchLists() {
        // The old reference is kept so the check can tell whether the broadcast put in a new list
        // object.
        ArrayList<HashMap<String, Object>> before = HiCloud.applicationInfoListItem;
        app.sendBroadcast(new Intent("com.zalmevik.cloud.downloadcompled"));
        // Idling the main looper lets the receiver run before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, HiCloud.applicationInfoListItem);
    }

    @Test
    public void operFlagOneExitsAndTwoRoutesAgain() throws Exception {
        AppState.seenGuide();
        // No wait step follows either start, so with this flag set each route is expected to
        // happen at once.
        HiCloud.hasShowLaunchImg = true;
        phone.run("start .Welcome oper_flag=2");
        assertEquals(Login.class, phone.top().getClass());
        phone.run("start .Welcome oper_flag=1");
        assertTrue(phone.exited());
    }
}
