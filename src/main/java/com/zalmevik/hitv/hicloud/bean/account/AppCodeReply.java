/*
 * Serializable bean that adds the app code string to the reply code and error it inherits from
 * ReplyInfo.
 */
package com.zalmevik.hitv.hicloud.bean.account;

import java.io.Serializable;

/**
 * The reply of an app authentication: the app code that register and sign-on carry.
 */
public class AppCodeReply extends ReplyInfo implements Serializable {
	private static final long serialVersionUID = -2641386012390761472L;

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
