/*
 * Callback contract for a button press that receives the pressed view.
 */
package com.zalmevik.cloud.space.server.command;

import android.view.View;

	public interface CloudButtonProcess {
		void handle(View v);
	}
