/*
 * Describes one entry of the cloud storage listing, file or folder, with all metadata held as
 * strings. Name, upload time and size can be changed through setters. The object type is reported
 * as one of the type-code strings declared here.
 */
package com.zalmevik.cloud.space.server.domain;

public interface CloudFile {

	/**
	 * Fixed path string that identifies the top-level folder of the storage space.
	 */
	public static final String ROOT_FOLDER_ID = "/apps/海信手机云";
	public static final String OBJECT_TYPE_FOLDER = "1";
	public static final String OBJECT_TYPE_FILE = "2";
	public static final String ROOT_FOLDER_TYPE = "0";
	public static final String OBJECT_TYPE_INITIAL_FOLDER = "3";

	public boolean isFile();

	public String getName();

	public String getFullPath();

	public String getParentFolder();

	public String getSize();

	public String getUploadTime();

	public String getObjType();

	public String getFileType();

	public String getDownloadUrl();

	public void setName(String name);

	public void setUploadTime(String time);

	public void setSize(String size);
}
