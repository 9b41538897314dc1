/*
 * Command contract: a no-argument handle, plus a shared folder limit.
 */
package com.zalmevik.cloud.space.server.command;

public interface CloudFileProcess {
	
	public static final int MAX_FILE_NUMBER_IN_A_FOLDER = 1000;
	void handle();
}
