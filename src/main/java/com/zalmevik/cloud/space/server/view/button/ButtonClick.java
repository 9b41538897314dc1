/*
 * Bridges a view click to a CloudFileProcess by calling its no-argument handle on every click,
 * whichever view was clicked.
 */
package com.zalmevik.cloud.space.server.view.button;

import android.view.View;

import com.zalmevik.cloud.space.server.command.CloudFileProcess;

public class ButtonClick implements View.OnClickListener {
	private CloudFileProcess process;

	public ButtonClick(CloudFileProcess process) {
		this.process = process;
	}

	@Override
	public void onClick(View v) {
		process.handle();
	}

}
