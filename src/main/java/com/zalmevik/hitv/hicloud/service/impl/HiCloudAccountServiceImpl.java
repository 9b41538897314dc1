/*
 * Implements every account call along one path: each public method passes an action and its
 * parameter map to reply, signonReply or appAuth's own block, which calls post and feeds its text
 * to the matching AccountParser method. post fills in the token and the system parameters and
 * sends a form POST to the bare action address. The class keeps one shared instance in service,
 * created by the first getInstance and refreshed by each later call.
 */
package com.zalmevik.hitv.hicloud.service.impl;

import com.zalmevik.hitv.hicloud.bean.account.AppCodeReply;
import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.account.SignonReplyInfo;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.http.HttpHandler;
import com.zalmevik.hitv.hicloud.parser.AccountParser;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;

import java.io.IOException;
import java.util.HashMap;

/**
 * Account calls: each POSTs its parameters, the system parameters and the HiSDKInfo's token
 * (accessToken) to account/<call> and parses the XML reply.
 */
public class HiCloudAccountServiceImpl extends HiCloudAccountService {

    /**
     * Shared by all callers and created lazily, so it is null until the first getInstance.
     */
    private static HiCloudAccountService service;

    protected HiCloudAccountServiceImpl(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static HiCloudAccountService getInstance(HiSDKInfo hisdkInfo) {
        // Double-checked: the lock is taken only while no instance exists, and the inner check
        // stops two first callers from each building one.
        if (service == null) {
            synchronized (HiCloudAccountServiceImpl.class) {
                if (service == null) {
                    service = new HiCloudAccountServiceImpl(hisdkInfo);
                }
            }
        } else {
            // Later calls build no new object but rerun init() on the given settings, so the
            // shared instance follows whichever HiSDKInfo came last.
            service.refresh(hisdkInfo);
        }
        return service;
    }

    @Override
    public AppCodeReply appAuth(HashMap<String, String> params) {
        AppCodeReply reply = null;
        try {
            // A failed request gives null text, which the parser's empty check turns into a null
            // reply; an IOException from the parser is printed and also gives null.
            reply = AccountParser.parseAppCodeReply(post("account/app_auth", params));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reply;
    }

    @Override
    public SignonReplyInfo register(HashMap<String, String> params) {
        return signonReply("account/register", params);
    }

    @Override
    public SignonReplyInfo signon(HashMap<String, String> params) {
        return signonReply("account/signon", params);
    }

    @Override
    public ReplyInfo validateUserName(HashMap<String, String> params) {
        return reply("account/validate_username", params);
    }

    @Override
    public ReplyInfo validateEmail(HashMap<String, String> params) {
        return reply("account/validate_email", params);
    }

    @Override
    public ReplyInfo findPassword(HashMap<String, String> params) {
        return reply("account/find_password", params);
    }

    @Override
    public ReplyInfo modifyPassword(HashMap<String, String> params) {
        return reply("account/modify_password", params);
    }

    @Override
    public SignonReplyInfo refreshToken() {
        // A new empty map, so the request holds only the token and the system parameters.
        return signonReply("account/refresh_token", new HashMap<String, String>());
    }

    private ReplyInfo reply(String action, HashMap<String, String> params) {
        ReplyInfo reply = null;
        try {
            reply = AccountParser.parseReplyInfo(post(action, params));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reply;
    }

    private SignonReplyInfo signonReply(String action, HashMap<String, String> params) {
        SignonReplyInfo reply = null;
        try {
            reply = AccountParser.parseSignonReply(post(action, params));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reply;
    }

    private String post(String action, HashMap<String, String> params) {
        // A caller's own accessToken wins. The HiSDKInfo token is added only when the map lacks
        // one and a token exists, and a key mapped to null counts as absent.
        if (params.get("accessToken") == null && getHiSDKInfo().getToken() != null) {
            params.put("accessToken", getHiSDKInfo().getToken());
        }
        // This changes the caller's map: afterwards it also holds the system parameters and
        // possibly accessToken.
        setSystemParameters(params);
        // true selects the address without a query or defaults, so every parameter travels in the
        // body; the charset is fixed to UTF-8.
        return HttpHandler.httpPostString(assembleUrl(action, true), "UTF-8", params);
    }
}
