/*
 * Read-only name, size and upload time of one stored item, each as a string.
 */
package com.zalmevik.cloud.space.server.domain;

public interface CloudFileDetail {

	public String getName();

	public String getSize();

	public String getUploadTime();

}
