/*
 * Bridges a view click to a CloudButtonProcess and passes the clicked view on to handle, so the
 * process can act on that view.
 */
package com.zalmevik.cloud.space.server.view.button;

import android.view.View;

import com.zalmevik.cloud.space.server.command.CloudButtonProcess;

public class ImageButtonClick implements View.OnClickListener {
	private CloudButtonProcess process;

	public ImageButtonClick(CloudButtonProcess process) {
		this.process = process;
	}

	@Override
	public void onClick(View v) {
		process.handle(v);
	}

}
