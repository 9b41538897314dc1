/*
 * Declares the account calls: app authorisation, register and sign-on returning a token, name and
 * email checks, and password changes. getService hands out the single HiCloudAccountServiceImpl
 * instance and refreshes it with the given HiSDKInfo on every later call, so the last caller's
 * settings and token apply to everyone.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.account.AppCodeReply;
import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.service.impl.HiCloudAccountServiceImpl;

import java.util.HashMap;

/**
 * Account calls of the account server; the HiSDKInfo's token is the caller's (none, anonymous or
 * a user's).
 */
public abstract class HiCloudAccountService extends BaseService {

    protected HiCloudAccountService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static HiCloudAccountService getService(HiSDKInfo hisdkInfo) {
        return HiCloudAccountServiceImpl.getInstance(hisdkInfo);
    }

    public abstract AppCodeReply appAuth(HashMap<String, String> params);

    public abstract SignonReplyInfo register(HashMap<String, String> params);

    public abstract SignonReplyInfo signon(HashMap<String, String> params);

    public abstract ReplyInfo validateUserName(HashMap<String, String> params);

    public abstract ReplyInfo validateEmail(HashMap<String, String> params);

    public abstract ReplyInfo findPassword(HashMap<String, String> params);

    public abstract ReplyInfo modifyPassword(HashMap<String, String> params);

    /**
     * Takes no parameters: the implementation sends only the HiSDKInfo token and the system
     * parameters.
     */
    public abstract SignonReplyInfo refreshToken();
}
