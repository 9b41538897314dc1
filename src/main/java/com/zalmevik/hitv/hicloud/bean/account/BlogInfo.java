/*
 * Holds one blog's settings as a serializable bean: id, name, icon, sequence, status, a file limit
 * and an array of allowed file-type strings. Each field is read and written only through its
 * getter and setter.
 */
package com.zalmevik.hitv.hicloud.bean.account;

import java.io.Serializable;

public class BlogInfo implements Serializable {
	private static final long serialVersionUID = -4089146178977680384L;

	private int blogId;
	private String blogName;
	private String blogIcon;
	private int blogSeq;
	private int status;
	private int fileLimit;
	private String[] fileTypes;

	/**
	 * A new instance starts with four lowercase image extensions as its file types. The int fields
	 * start at 0 and the strings at null.
	 */
	public BlogInfo() {
		 fileTypes = new String[] {"jpg", "gif", "png", "jpeg"};
	}

	public int getBlogId() {
		return blogId;
	}

	public void setBlogId(int blogId) {
		this.blogId = blogId;
	}

	public String getBlogName() {
		return blogName;
	}

	public void setBlogName(String blogName) {
		this.blogName = blogName;
	}

	public String getBlogIcon() {
		return blogIcon;
	}

	public void setBlogIcon(String blogIcon) {
		this.blogIcon = blogIcon;
	}

	public int getBlogSeq() {
		return blogSeq;
	}

	public void setBlogSeq(int blogSeq) {
		this.blogSeq = blogSeq;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getFileLimit() {
		return fileLimit;
	}

	public void setFileLimit(int fileLimit) {
		this.fileLimit = fileLimit;
	}

	public String[] getFileTypes() {
		return fileTypes;
	}

	/**
	 * Stores the given array reference as it is, so setFileTypes(null) replaces the four defaults
	 * with null.
	 */
	public void setFileTypes(String[] fileType) {
		this.fileTypes = fileType;
	}
}
