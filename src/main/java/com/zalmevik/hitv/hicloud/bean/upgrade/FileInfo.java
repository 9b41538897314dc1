/*
 * Describes one downloadable file as a serializable bean: an int type and size, a download URL, a
 * checksum string and a version string, each with a setter and a getter.
 */
package com.zalmevik.hitv.hicloud.bean.upgrade;

import java.io.Serializable;

public class FileInfo implements Serializable{

	private static final long serialVersionUID = 2520139463309007080L;

	private int type;
	/**
	 * As an int, size holds values only up to 2,147,483,647.
	 */
	private int size;
	private String downloadUrl;
	/**
	 * The checksum and the version are stored as the text given. No format or algorithm is fixed
	 * here.
	 */
	private String checkSum;
	private String version;
	
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return type;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	public int getSize() {
		return size;
	}
	
	/**
	 * Paired with getDownloadUrl.
	 */
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}
	
	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}
	
	public String getCheckSum() {
		return checkSum;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String getVersion() {
		return version;
	}
	
}
