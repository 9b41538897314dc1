/*
 * Obtains OAuth access tokens with the authorization-code, password and client-credentials grants,
 * and builds the browser sign-in URL. Each grant method encrypts client_secret with AESUtil using
 * the class key and IV, sets grant_type, and passes the map to setSystemParameters. It then POSTs
 * the map to oauth2/access_token and parses the XML reply into OAuthInfo, returning null when
 * parsing throws IOException. All four public methods modify the caller's map in place.
 */
package com.zalmevik.hitv.hicloud.service.impl;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.account.OAuthInfo;
import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.http.HttpHandler;
import com.zalmevik.hitv.hicloud.parser.OAuthParser;
import com.zalmevik.hitv.hicloud.service.OAuthService;
import com.zalmevik.hitv.hicloud.util.AESUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * OAuth
 */
public class OAuthServiceImpl extends OAuthService {
    // OAuth服务实现的单例对象
    private static OAuthService service;

    /**
     * Key and IV used by every grant method to encrypt client_secret.
     */
    private static String AES_KEY = "YOUR_AES_KEY";
    private static String AES_IV = "YOUR_AES_IV";

    protected OAuthServiceImpl(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    /**
     * 获取单例
     *
     * @param hisdkInfo HI SDK信息
     * @return 单例对象
     */
    public static OAuthService getInstance(HiSDKInfo hisdkInfo) {
        if (service == null) {
            // First call constructs; later calls refresh the existing instance with the new
            // HiSDKInfo.
            synchronized (HiCloudAccountServiceImpl.class) {
                if (service == null) {
                    service = new OAuthServiceImpl(hisdkInfo);
                }
            }
        } else {
            service.refresh(hisdkInfo);
        }
        return service;
    }

    @Override
    public OAuthInfo grantAuthorizationCode(HashMap<String, String> params) {
        String clientSecret = params.get("client_secret");
        AESUtil aesUtil = new AESUtil();
        // The plain secret is replaced in the map by its encrypted form, so reusing the same map
        // for a second call would encrypt an already encrypted value.
        clientSecret = aesUtil.encrypt(clientSecret, AES_KEY, AES_IV);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "authorization_code");
        setSystemParameters(params);
        String url = assembleUrl("oauth2/access_token", true);
        String xml = HttpHandler.httpPostString(url, "UTF-8", params, false);
        OAuthInfo auth = null;
        try {
            // Only IOException is caught, so other exceptions from the parser reach the caller.
            auth = OAuthParser.parserOAuthInfo(xml);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return auth;
    }

    @Override
    public OAuthInfo grantPassword(HashMap<String, String> params) {
        String clientSecret = params.get("client_secret");
        AESUtil aesUtil = new AESUtil();
        clientSecret = aesUtil.encrypt(clientSecret, AES_KEY, AES_IV);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "password");
        setSystemParameters(params);

        String url = assembleUrl("oauth2/access_token", true);
        String xml = HttpHandler.httpPostString(url, "UTF-8", params, false);
        OAuthInfo auth = null;
        try {
            auth = OAuthParser.parserOAuthInfo(xml);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return auth;
    }

    @Override
    public OAuthInfo grantClient(HashMap<String, String> params) {
        // Same steps as the other grants; only the grant_type value differs.
        String clientSecret = params.get("client_secret");
        AESUtil aesUtil = new AESUtil();
        clientSecret = aesUtil.encrypt(clientSecret, AES_KEY, AES_IV);
        params.put("client_secret", clientSecret);
        params.put("grant_type", "client_credentials");
        setSystemParameters(params);
        String url = assembleUrl("oauth2/access_token", true);
        String xml = HttpHandler.httpPostString(url, "UTF-8", params, false);
        OAuthInfo auth = null;
        try {
            auth = OAuthParser.parserOAuthInfo(xml);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return auth;
    }

    @Override
    public String getWebSignonUrl(HashMap<String, String> params) {
        // The caller may set response_type; a missing or empty value becomes code.
        if (TextUtils.isEmpty(params.get("response_type"))) {
            params.put("response_type", "code");
        }
        StringBuilder url = new StringBuilder("https://");
        if (TextUtils.isEmpty(getHiSDKInfo().getDomainName())) {
            url.append("service.example");
        } else {
            // 去掉端口号
            url.append(getHiSDKInfo().getDomainName().split(":")[0]);
        }
        url.append("/").append("authorize").append("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                // A null value becomes an empty string; other values are URL-encoded as UTF-8.
                value = value == null ? "" : URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url.append(key).append("=").append(value).append("&");
        }
        // The result ends with a trailing '&' after the last pair, and the pairs follow the map's
        // iteration order.
        return url.toString();
    }

}
