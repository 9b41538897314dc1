/*
 * Carries a caller's handler and message codes; FileBrowserMonitor sends failevent when a listing
 * fails.
 */
package com.zalmevik.cloud.backup;

import android.os.Handler;

public class CloudNotify {
	public Handler mHandler;
	public int event;
	public int failevent;
}
