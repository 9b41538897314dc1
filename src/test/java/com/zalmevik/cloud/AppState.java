/*
 * clear() first stops running work, meaning the Controller's missions and the file client, and
 * only then sets the named static fields to null by reflection and resets two flags. seenGuide and
 * signIn write the stored preferences and token that the app reads at start.
 */
package com.zalmevik.cloud;

import android.content.Context;

import com.baidu.pcs.BaiduPCSClient;
import com.zalmevik.cloud.backup.BackupFilesManager;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.login.UserController;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for each test but keeps the app's static singletons. A test
 * that runs the app calls clear() after it, so that the next test's HiCloud.onCreate builds them
 * for its own Application, as a new process would.
 */
public final class AppState {

    private AppState() {
    }

    public static void clear() throws ReflectiveOperationException {
        Controller controller = Controller.instance();
        // A null Controller means the app never ran in this test, so there are no missions or file
        // client to stop.
        if (controller != null) {
            controller.cancelAllMissions();
            new BaiduPCSClient().destroyBaiduPCSFileClient();
        }
        set(Controller.class, "gInstance");
        set(UserController.class, "gInstance");
        set(HiCloud.class, "mToken");
        set(BackupFilesManager.class, "mInstance");
        // These two are reached directly, without reflection.
        HiCloud.hasShowLaunchImg = false;
        Utility.setIsActivityBesideWelcome(false);
    }

    /** Marks the first-run guide as seen, so Welcome routes by the stored token. */
    public static void seenGuide() {
        RuntimeEnvironment.getApplication().getSharedPreferences("firstlaunch", Context.MODE_PRIVATE).edit()
                .putBoolean("first", false).commit();
    }

    /** Stores a signed-in user with the given cloud token, as a login does. */
    public static void signIn(String token, long expireTime) {
        TokenInfo info = new TokenInfo();
        info.token = token;
        info.username = "user";
        info.tokenExpireTime = expireTime;
        HiCloud.setToken(info);
    }

    private static void set(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // set(null, null) only works on static fields. A wrong name throws NoSuchFieldException
        // out of clear().
        field.set(null, null);
    }
}
