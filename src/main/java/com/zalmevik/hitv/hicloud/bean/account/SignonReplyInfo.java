/*
 * Serializable bean that adds the token and its two times to ReplyInfo. Nothing is checked, so a
 * reply that sets none of them leaves the token null and both times 0.
 */
package com.zalmevik.hitv.hicloud.bean.account;

import java.io.Serializable;

/**
 * The reply of a sign-on, register or token refresh: the user's token with the time it was made
 * and its lifetime.
 */
public class SignonReplyInfo extends ReplyInfo implements Serializable {
	private static final long serialVersionUID = 2287741386066410637L;

	private String token;
	private long tokenCreateTime;
	private long tokenExpireTime;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getTokenCreateTime() {
		return tokenCreateTime;
	}

	public void setTokenCreateTime(long tokenCreateTime) {
		this.tokenCreateTime = tokenCreateTime;
	}

	public long getTokenExpireTime() {
		return tokenExpireTime;
	}

	public void setTokenExpireTime(long tokenExpireTime) {
		this.tokenExpireTime = tokenExpireTime;
	}
}
