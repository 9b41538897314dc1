/*
 * Lists one remote folder's entries with a GET, passes the sort field and order through to the
 * server, and turns the JSON reply into response.list.
 */
package com.baidu.pcs;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Lists one folder (file?method=list).
 */
class BaiduPCSList extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSListInfoResponse list(String path, String orderField, String isAscent) {
        BaiduPCSActionInfo.PCSListInfoResponse response = new BaiduPCSActionInfo.PCSListInfoResponse();
        JSONObject json = requestJson(new HttpGet(buildUrl("pcs/file", "list", "path", path, "by", orderField,
                "order", isAscent)), response.status);
        // requestJson gives null when the call failed, and response.list then stays as the
        // response object built it.
        if (json != null) {
            response.list = fileList(json);
        }
        return response;
    }
}
