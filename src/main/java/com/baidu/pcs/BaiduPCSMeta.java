/*
 * Fetches the metadata of one path with a GET and keeps the first entry that fileList reads from
 * the reply.
 */
package com.baidu.pcs;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * The metadata of one file or folder (file?method=meta).
 */
class BaiduPCSMeta extends BaiduPCSActionBase {

    /** isDiffer asks for the merged view of a file's versions; the server keeps one version. */
    BaiduPCSActionInfo.PCSMetaResponse meta(String path, boolean isDiffer) {
        BaiduPCSActionInfo.PCSMetaResponse response = new BaiduPCSActionInfo.PCSMetaResponse();
        JSONObject json = requestJson(new HttpGet(buildUrl("pcs/file", "meta", "path", path)), response.status);
        // A failed call or an empty list leaves commonFileInfo unset; otherwise only the first
        // entry is kept.
        if (json != null && !fileList(json).isEmpty()) {
            response.commonFileInfo = fileList(json).get(0);
        }
        return response;
    }
}
