/*
 * Asks the server for the account's files of one type with a GET and turns the JSON reply into
 * response.list.
 */
package com.baidu.pcs;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Lists the account's files of one media type (stream?method=list); a negative start or limit
 * is left out, so all are listed.
 */
class BaiduPCSListStream extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSListInfoResponse listStream(String type, int start, int limit) {
        BaiduPCSActionInfo.PCSListInfoResponse response = new BaiduPCSActionInfo.PCSListInfoResponse();
        // A negative start or limit becomes null here, so with start -1 and limit 100 only the
        // limit goes into the URL.
        JSONObject json = requestJson(new HttpGet(buildUrl("pcs/stream", "list", "type", type,
                "start", start < 0 ? null : String.valueOf(start), "limit", limit < 0 ? null : String.valueOf(limit))),
                response.status);
        if (json != null) {
            response.list = fileList(json);
        }
        return response;
    }
}
