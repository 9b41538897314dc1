/*
 * Searches a remote folder for entries matching keyword with one GET and turns the JSON reply into
 * response.list.
 */
package com.baidu.pcs;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Finds the entries whose name holds a keyword (file?method=search).
 */
class BaiduPCSSearch extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSListInfoResponse search(String keyword, String directory, boolean isRecursive) {
        BaiduPCSActionInfo.PCSListInfoResponse response = new BaiduPCSActionInfo.PCSListInfoResponse();
        // re carries isRecursive to the server as "1" or "0".
        JSONObject json = requestJson(new HttpGet(buildUrl("pcs/file", "search", "path", directory, "wd", keyword,
                "re", isRecursive ? "1" : "0")), response.status);
        if (json != null) {
            response.list = fileList(json);
        }
        return response;
    }
}
