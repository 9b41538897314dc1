package com.zalmevik.hitv.hicloud.bean.storage;

import java.io.Serializable;

/**
 * The space one file type uses, in bytes; the type is a code such as "1" for pictures.
 */
public class MemoryInfo implements Serializable {
	private static final long serialVersionUID = 3409187650293741175L;

	private String fileType;
	private long typeUsed;

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public long getTypeUsed() {
		return typeUsed;
	}

	public void setTypeUsed(long typeUsed) {
		this.typeUsed = typeUsed;
	}
}
