/*
 * Moves or renames a batch of entries in one POST that carries all their from/to pairs as a single
 * param. move and rename share the static fromTo, which builds the pairs and takes the request
 * only to build the URL, so a caller with another method name can reuse it.
 */
package com.baidu.pcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves and renames files and folders (file?method=move with the from/to pairs in param). A
 * rename keeps each entry in its folder and takes the last name of its "to".
 */
class BaiduPCSMove extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSFileFromToResponse move(List<BaiduPCSActionInfo.PCSFileFromToInfo> fileFromToList) {
        return fromTo(this, "move", fileFromToList, false);
    }

    BaiduPCSActionInfo.PCSFileFromToResponse rename(List<BaiduPCSActionInfo.PCSFileFromToInfo> fileFromToList) {
        return fromTo(this, "move", fileFromToList, true);
    }

    static BaiduPCSActionInfo.PCSFileFromToResponse fromTo(BaiduPCSActionBase request, String method,
            List<BaiduPCSActionInfo.PCSFileFromToInfo> fileFromToList, boolean rename) {
        BaiduPCSActionInfo.PCSFileFromToResponse response = new BaiduPCSActionInfo.PCSFileFromToResponse();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (BaiduPCSActionInfo.PCSFileFromToInfo info : fileFromToList) {
            Map<String, String> pair = new HashMap<String, String>();
            pair.put("from", info.from);
            // For a rename, the folder part of "from" (through its last '/') is joined to the last
            // segment of "to": from /a/b/old.txt and to /x/new.txt give /a/b/new.txt, and a "from"
            // with no '/' keeps no folder part.
            pair.put("to", rename ? info.from.substring(0, info.from.lastIndexOf('/') + 1)
                    + info.to.substring(info.to.lastIndexOf('/') + 1) : info.to);
            list.add(pair);
        }
        // One request carries every pair, and its reply fills only response.status.
        requestJson(post(request.buildUrl("pcs/file", method), listParam(list)), response.status);
        return response;
    }
}
