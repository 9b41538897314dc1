package com.zalmevik.cloud.backup;

import android.app.Activity;

/**
 * The backup screen, opened from the main screen. Its pages, BackupFragment and RecoverFragment,
 * come into the build with the backup screens.
 */
public class MainBackUpActivityFR extends Activity {
}
