/*
 * Serializable bean for a server error's code and description, both kept as text.
 */
package com.zalmevik.hitv.hicloud.bean.global;

import java.io.Serializable;

/**
 * A server's error: its code and its description (the reply's errorcode and errordesc).
 */
public class ErrorInfo implements Serializable {
	private static final long serialVersionUID = 6216504367349718839L;

	private String errorCode;
	private String errorName;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorName() {
		return errorName;
	}

	public void setErrorName(String errorName) {
		this.errorName = errorName;
	}

	@Override
	public String toString() {
		// Joins code and name with one space. A missing part prints as "null", e.g. code 401 with
		// no name gives "401 null".
		return errorCode + " " + errorName;
	}
}
