/*
 * Plain holder for one app upgrade check's reply, with one getter and setter per field and no
 * logic. Nothing ties reply to error or checks the fields against each other, so a reader must
 * test reply and error separately.
 */
package com.zalmevik.hitv.hicloud.bean.upgrade;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

import java.io.Serializable;

/**
 * The reply of an app upgrade check: 0 is success; the app's newest version and whether it is
 * offered (updateFlag).
 */
public class AppUpgradeReply implements Serializable {
	private static final long serialVersionUID = 7064385219928462270L;

	/**
	 * A new object reads 0, which counts as success until a setter changes it.
	 */
	private int reply;
	/**
	 * Null unless set; a non-zero reply does not create one here.
	 */
	private ErrorInfo error;
	private String signatureVerified;
	private String pkgName;
	/**
	 * A long, while versionCode and size are ints.
	 */
	private long appId;
	private String downloadUrl;
	private String versionName;
	/**
	 * Numeric version kept apart from the text versionName; nothing here keeps the two in step.
	 */
	private int versionCode;
	/**
	 * An int, so it holds at most Integer.MAX_VALUE in whatever unit the server sends.
	 */
	private int size;
	/**
	 * 0 when unset; the shown code gives its values no names.
	 */
	private int updateFlag;
	private String desc;

	public int getReply() {
		return reply;
	}

	public void setReply(int reply) {
		this.reply = reply;
	}

	public ErrorInfo getError() {
		return error;
	}

	public void setError(ErrorInfo error) {
		this.error = error;
	}

	public String getSignatureVerified() {
		return signatureVerified;
	}

	public void setSignatureVerified(String signatureVerified) {
		this.signatureVerified = signatureVerified;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(int updateFlag) {
		this.updateFlag = updateFlag;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
