package stubs;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts what the phone and the network give the app under Robolectric: mounted external storage,
 * the other apps' data providers and the stand-in servers. RunApp and the tests call start().
 */
public final class StandIns {

    private StandIns() {
    }

    public static void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        PhoneDataProvider.register();
        SdkServer.start();
        PcsServer.start();
    }
}
