/*
 * Deletes all given paths in one POST whose param lists one {"path": p} item per path. The answer
 * body is ignored, so the outcome is only the returned status; an empty list still sends a
 * request.
 */
package com.baidu.pcs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Deletes files and folders (file?method=delete with the paths in param).
 */
class BaiduPCSDeleter extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSSimplefiedResponse deleteFiles(List<String> paths) {
        BaiduPCSActionInfo.PCSSimplefiedResponse response = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (String path : paths) {
            list.add(Collections.singletonMap("path", path));
        }
        requestJson(post(buildUrl("pcs/file", "delete"), listParam(list)), response);
        return response;
    }
}
