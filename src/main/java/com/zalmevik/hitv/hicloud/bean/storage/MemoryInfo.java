/*
 * Read-only holder: both fields have getters only, so an instance made with new keeps fileType
 * null and typeUsed 0.
 */
package com.zalmevik.hitv.hicloud.bean.storage;

import java.io.Serializable;

/**
 * Serializable bytes used by one file type, the type given as its code ("1" pictures, "2" music,
 * "3" video, "6" backup, "8" apps).
 */
public class MemoryInfo implements Serializable {

	private static final long serialVersionUID = 6029183746501928374L;

	private String fileType;
	private long typeUsed;

	public String getFileType() {
		return fileType;
	}

	public long getTypeUsed() {
		return typeUsed;
	}
}
