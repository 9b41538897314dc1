/*
 * Plain holder for a device upgrade check's reply: getters and setters only, with the offered
 * update nested as a DevUpdateInfo.
 */
package com.zalmevik.hitv.hicloud.bean.upgrade;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

import java.io.Serializable;

/**
 * The reply of a device upgrade check: 0 is success; the update on offer, if any, is in
 * devUpdateInfo.
 */
public class DevUpgradeReply implements Serializable {
	private static final long serialVersionUID = -5321759041216773602L;

	/**
	 * A new object reads 0 until set.
	 */
	private int reply;
	private ErrorInfo error;
	private String signatureVerified;
	/**
	 * Null when unset, so check it before reading the update's version, flags or files.
	 */
	private DevUpdateInfo devUpdateInfo;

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

	public DevUpdateInfo getDevUpdateInfo() {
		return devUpdateInfo;
	}

	public void setDevUpdateInfo(DevUpdateInfo devUpdateInfo) {
		this.devUpdateInfo = devUpdateInfo;
	}
}
