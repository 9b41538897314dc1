/*
 * Sends a GET for the changes after a cursor. Each entry of the answer's entries object becomes a
 * deleted flag plus file fields; the keys of entries are not used.
 */
package com.baidu.pcs;

import java.util.Iterator;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * The changes since a cursor (file?method=diff): a null cursor gives every entry, and each
 * answer gives the cursor of the next call.
 */
class BaiduPCSDiffer extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSDiffResponse diff(String cursor) {
        BaiduPCSActionInfo.PCSDiffResponse response = new BaiduPCSActionInfo.PCSDiffResponse();
        // buildUrl drops null values, so a null cursor goes as the text "null" to ask for every
        // entry.
        JSONObject json = requestJson(new HttpGet(buildUrl("pcs/file", "diff", "cursor", cursor == null ? "null" : cursor)),
                response.status);
        if (json == null) {
            return response;
        }
        // "" when the answer has no cursor.
        response.cursor = json.optString("cursor");
        JSONObject entries = json.optJSONObject("entries");
        for (Iterator<String> it = entries == null ? null : entries.keys(); it != null && it.hasNext();) {
            JSONObject entry = entries.optJSONObject(it.next());
            BaiduPCSActionInfo.PCSDifferEntryInfo info = new BaiduPCSActionInfo.PCSDifferEntryInfo();
            info.isDeleted = entry.optInt("isdelete") != 0;
            info.commonFileInfo = fileInfo(entry);
            response.entries.add(info);
        }
        return response;
    }
}
