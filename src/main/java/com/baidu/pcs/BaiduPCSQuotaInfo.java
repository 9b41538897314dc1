/*
 * Reads the account's total and used space with one GET and copies both numbers into the response.
 */
package com.baidu.pcs;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * The space of the account (quota?method=info).
 */
class BaiduPCSQuotaInfo extends BaiduPCSActionBase {

    /** accessToken, when not null, is asked about instead of the token set on this request. */
    BaiduPCSActionInfo.PCSQuotaResponse quotaInfo(String accessToken) {
        if (accessToken != null) {
            // The token stays set on this object for its later calls too.
            setAccessToken(accessToken);
        }
        BaiduPCSActionInfo.PCSQuotaResponse response = new BaiduPCSActionInfo.PCSQuotaResponse();
        JSONObject json = requestJson(new HttpGet(buildUrl("pcs/quota", "info")), response.status);
        if (json != null) {
            // optLong yields 0 for a missing key, so a reply without these fields reads as 0
            // bytes.
            response.total = json.optLong("quota");
            response.used = json.optLong("used");
        }
        return response;
    }
}
