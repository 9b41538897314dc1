package com.zalmevik.cloud.space;

import android.app.Activity;

/**
 * The space screen, opened from the main screen. Its pages, CloudSpaceFragment and
 * LocalSpaceFragment, come into the build with the cloud and local screens.
 */
public class HisenseCloudSpaceFr extends Activity {
}
