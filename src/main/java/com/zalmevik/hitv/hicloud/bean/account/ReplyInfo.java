/*
 * Base bean for account replies, extended by AppCodeReply and SignonReplyInfo. Unlike BaseInfo, it
 * keeps the result code as an int, not as text.
 */
package com.zalmevik.hitv.hicloud.bean.account;

import com.zalmevik.hitv.hicloud.bean.global.ErrorInfo;

import java.io.Serializable;

/**
 * An account call's reply: 0 is success, any other value comes with an error.
 */
public class ReplyInfo implements Serializable {
	private static final long serialVersionUID = -6794542917434461806L;

	private int reply;
	private ErrorInfo error;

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
}
