/*
 * Asks the cloud SDK for the signed-in account's quota and for the listing of the root folder,
 * then shows both in one TextView. onCreate starts a worker thread. The thread runs query, which
 * makes the calls and builds the text, and runOnUiThread puts that text on the screen, because
 * views may only be changed on the main thread.
 */
package com.zalmevik.cloud.login;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSQuotaResponse;
import com.baidu.pcs.BaiduPCSClient;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.TokenInfo;

/**
 * Shows the cloud SDK at work with the stored token: the quota and the listing of the app's
 * cloud root.
 */
public class BaiduPCSDEMOActivity extends Activity {

	private TextView mResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baidu_pcs_demo);
		mResult = (TextView) findViewById(R.id.demo_result);
		// The SDK calls wait on the network, so they run off the main thread.
		new Thread() {
			@Override
			public void run() {
				final String text = query();
				runOnUiThread(new Runnable() {
					public void run() {
						mResult.setText(text);
					}
				});
			}
		}.start();
	}

	private String query() {
		TokenInfo token = HiCloud.getToken();
		// With no stored token, nothing is sent to the server and the not-logged-in text is
		// returned instead.
		if (token == null) {
			return getString(R.string.not_login);
		}
		BaiduPCSClient client = new BaiduPCSClient();
		// The client sends this token with every call that follows.
		client.setAccessToken(token.token);
		StringBuilder out = new StringBuilder();
		PCSQuotaResponse quota = client.quota();
		// An errorCode of 0 means success, and the text then shows used and total as the SDK
		// returns them, e.g. "quota: 1024 / 2048".
		out.append("quota: ").append(quota.status.errorCode == 0
				? quota.used + " / " + quota.total : "error " + quota.status.errorCode);
		PCSListInfoResponse list = client.list(HiCloud.mbRootPath, "name", "asc");
		out.append("\n").append(HiCloud.mbRootPath).append(": ");
		// A failed listing puts its error code after the root path.
		if (list.status.errorCode != 0) {
			out.append("error ").append(list.status.errorCode);
		}
		for (PCSCommonFileInfo info : list.list) {
			// Each entry goes on its own line: a marker if it is a folder, then its path and size.
			out.append("\n").append(info.isDir ? "[dir] " : "").append(info.path).append(" ").append(info.size);
		}
		return out.toString();
	}
}
