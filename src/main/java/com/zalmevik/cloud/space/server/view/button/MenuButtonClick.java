/*
 * Bridges a menu item click to a CloudFileProcess by calling its no-argument handle.
 */
package com.zalmevik.cloud.space.server.view.button;

import android.view.MenuItem;

import com.zalmevik.cloud.space.server.command.CloudFileProcess;

public class MenuButtonClick implements MenuItem.OnMenuItemClickListener {
	private CloudFileProcess process;

	public MenuButtonClick(CloudFileProcess process) {
		this.process = process;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		process.handle();
		// Returning false marks the click as not consumed, so Android goes on with its normal
		// menu-item handling after the command has run.
		return false;
	}
}
