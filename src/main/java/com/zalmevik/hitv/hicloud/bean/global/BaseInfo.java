/*
 * Base bean for service replies, extended by OAuthInfo and the pslog replies. The status is kept
 * as text, unlike ReplyInfo's int code.
 */
package com.zalmevik.hitv.hicloud.bean.global;

import java.io.Serializable;

/**
 * What every reply carries: the result code as text ("0" is success), the error that comes with
 * any other code, and the server's signature.
 */
public class BaseInfo implements Serializable {
	private static final long serialVersionUID = -3504785932520372517L;

	private String status;
	private ErrorInfo errorInfo;
	/**
	 * Kept exactly as the server sends it. Nothing here checks it.
	 */
	private String signatureVerified;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(ErrorInfo errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getSignatureVerified() {
		return signatureVerified;
	}

	public void setSignatureVerified(String signatureVerified) {
		this.signatureVerified = signatureVerified;
	}
}
