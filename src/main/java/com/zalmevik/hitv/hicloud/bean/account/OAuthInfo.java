/*
 * Serializable bean that adds the token, its lifetime and the account uuid to the status, error
 * and signature it inherits from BaseInfo. Its fields are only set and read through the accessors.
 */
package com.zalmevik.hitv.hicloud.bean.account;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;

import java.io.Serializable;

/**
 * A token grant's reply: the access token, its lifetime in seconds and the account's uuid.
 */
public class OAuthInfo extends BaseInfo implements Serializable {
	private static final long serialVersionUID = 8719307460312884153L;

	private String accessToken;
	private int expiresTime;
	private String uuid;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public int getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(int expiresTime) {
		this.expiresTime = expiresTime;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
