/*
 * Builds the URL from the server base and three query values, each form-encoded in UTF-8; a null
 * token, redirectUri or scope makes URLEncoder throw.
 */
package com.baidu.pcs;

import java.net.URLEncoder;

/**
 * The URL that signs a web page in with the token and then opens redirectUri.
 */
class BaiduPCSTokenLogin extends BaiduPCSActionBase {

    String getTokenLoginUrl(String redirectUri, String scope) throws Exception {
        return BaiduPCSActionInfo.PCS_SERVER + "/oauth/2.0/tokenlogin?access_token="
                + URLEncoder.encode(getAccessToken(), "UTF-8") + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")
                + "&scope=" + URLEncoder.encode(scope, "UTF-8");
    }
}
