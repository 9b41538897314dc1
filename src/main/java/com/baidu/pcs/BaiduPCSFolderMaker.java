/*
 * Creates one remote folder: sends mkdir for path as a POST through requestJson, drops the reply's
 * JSON, and reports the outcome only in response.status.
 */
package com.baidu.pcs;

/**
 * Makes a folder (file?method=mkdir).
 */
class BaiduPCSFolderMaker extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSFileInfoResponse makeDir(String path) {
        BaiduPCSActionInfo.PCSFileInfoResponse response = new BaiduPCSActionInfo.PCSFileInfoResponse();
        requestJson(post(buildUrl("pcs/file", "mkdir", "path", path), null), response.status);
        return response;
    }
}
