package com.baidu.pcs;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Links that serve a file without a token: a file link plays or streams it, a web link
 * downloads it (file?method=createlink / createweblink / deletelink).
 */
class BaiduPCSFileLink extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSFileLinkResponse createFileLink(String path) {
        return links(buildUrl("pcs/file", "createlink", "path", path));
    }

    BaiduPCSActionInfo.PCSFileLinkResponse createwebFileLink(String path) {
        return links(buildUrl("pcs/file", "createweblink", "path", path));
    }

    /** fids are fs_id values, one link each. */
    BaiduPCSActionInfo.PCSFileLinkResponse createwebFileLink(ArrayList<String> fids) {
        return links(buildUrl("pcs/file", "createweblink", "fs_ids", TextUtils.join(",", fids)));
    }

    /** Every link of the file with this fs_id stops serving it. */
    BaiduPCSActionInfo.PCSSimplefiedResponse deleteFileLink(String fid) {
        BaiduPCSActionInfo.PCSSimplefiedResponse response = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        requestJson(post(buildUrl("pcs/file", "deletelink", "fs_id", fid), null), response);
        return response;
    }

    private BaiduPCSActionInfo.PCSFileLinkResponse links(String url) {
        BaiduPCSActionInfo.PCSFileLinkResponse response = new BaiduPCSActionInfo.PCSFileLinkResponse();
        JSONObject json = requestJson(post(url, null), response.status);
        JSONArray links = json == null ? null : json.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            response.links.add(links.optString(i));
        }
        return response;
    }
}
