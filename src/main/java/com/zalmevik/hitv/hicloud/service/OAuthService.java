/*
 * Declares the three OAuth 2 grants (authorisation code, password and client credentials), each
 * taking a parameter map and returning an OAuthInfo, and getWebSignonUrl, which returns an address
 * string. Clients reach the implementation only through getService.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.account.OAuthInfo;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.service.impl.OAuthServiceImpl;

import java.util.HashMap;

/**
 * OAuth 2 token grants of the account server, and the address of its web sign-on page.
 */
public abstract class OAuthService extends BaseService {

    protected OAuthService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static OAuthService getService(HiSDKInfo hisdkInfo) {
        return OAuthServiceImpl.getInstance(hisdkInfo);
    }

    public abstract OAuthInfo grantAuthorizationCode(HashMap<String, String> params);

    public abstract OAuthInfo grantPassword(HashMap<String, String> params);

    public abstract OAuthInfo grantClient(HashMap<String, String> params);

    public abstract String getWebSignonUrl(HashMap<String, String> params);
}
