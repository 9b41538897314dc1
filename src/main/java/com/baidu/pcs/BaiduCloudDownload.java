/*
 * Creates, cancels, lists and queries server-side download tasks through the cloud_dl service.
 * Every call is a POST with no body, and all arguments go in the URL built by buildUrl, so a null
 * argument drops out of the request. requestJson fills the response's status and returns null on
 * any failure; the task id or list then stays empty. The list and both queries share one parser,
 * tasks, because their answers carry the same task fields in two shapes.
 */
package com.baidu.pcs;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline downloads: the server itself fetches a URL into the account (services/cloud_dl).
 */
class BaiduCloudDownload extends BaiduPCSActionBase {

    /**
     * savePath is the folder; the file takes remoteFileName, or else the URL's last name. An
     * expiredTime or sourceId of 0 or less is left out.
     */
    BaiduPCSActionInfo.PCSCloudDownloadResponse cloudDownload(String url, String savePath, long expiredTime,
            long sourceId, String remoteFileName) {
        BaiduPCSActionInfo.PCSCloudDownloadResponse response = new BaiduPCSActionInfo.PCSCloudDownloadResponse();
        // Example: expiredTime 0 and sourceId 0 send neither expires nor source_id, while
        // expiredTime 3600 sends expires=3600.
        JSONObject json = requestJson(post(buildUrl("services/cloud_dl", "add_task", "source_url", url,
                "save_path", savePath, "file_name", remoteFileName,
                "expires", expiredTime > 0 ? String.valueOf(expiredTime) : null,
                "source_id", sourceId > 0 ? String.valueOf(sourceId) : null), null), response.status);
        if (json != null) {
            // Set only when an answer was parsed; on failure taskId stays null and status says
            // why.
            response.taskId = json.optString("task_id");
        }
        return response;
    }

    BaiduPCSActionInfo.PCSCloudDownloadResponse cancelCloudDownloadTask(String taskId) {
        BaiduPCSActionInfo.PCSCloudDownloadResponse response = new BaiduPCSActionInfo.PCSCloudDownloadResponse();
        requestJson(post(buildUrl("services/cloud_dl", "cancel_task", "task_id", taskId), null), response.status);
        // Set even when the cancel failed, so callers must check status.errorCode to learn the
        // outcome.
        response.taskId = taskId;
        return response;
    }

    /** type above 0 lists only the tasks in that status; a limit of 0 or less lists all. */
    BaiduPCSActionInfo.PCSCloudDownloadTaskListResponse cloudTaskList(int type, int start, int limit, boolean asc) {
        // start is always sent. Example: type 0, start 0, limit 0 and asc true send only
        // start=0&asc=1.
        return tasks(buildUrl("services/cloud_dl", "list_task", "status", type > 0 ? String.valueOf(type) : null,
                "start", String.valueOf(start), "limit", limit > 0 ? String.valueOf(limit) : null, "asc", asc ? "1" : "0"),
                new BaiduPCSActionInfo.PCSCloudDownloadTaskListResponse());
    }

    BaiduPCSActionInfo.PCSCloudDownloadQueryTaskProgressResponse queryCloudDownloadTaskProgress(String[] taskIds) {
        // The ids are joined with commas, which encode turns into %2C; op_type 1 here and 0 in the
        // status query is the only difference between the two requests.
        return tasks(buildUrl("services/cloud_dl", "query_task", "task_ids", TextUtils.join(",", taskIds),
                "op_type", "1"), new BaiduPCSActionInfo.PCSCloudDownloadQueryTaskProgressResponse());
    }

    BaiduPCSActionInfo.PCSCloudDownloadQueryTaskStatusResponse queryCloudDownloadTaskStatus(String[] taskIds) {
        return tasks(buildUrl("services/cloud_dl", "query_task", "task_ids", TextUtils.join(",", taskIds),
                "op_type", "0"), new BaiduPCSActionInfo.PCSCloudDownloadQueryTaskStatusResponse());
    }

    /** task_info is a list (list_task) or an object keyed by task id (query_task). */
    private <T extends BaiduPCSActionInfo.PCSCloudDownloadTaskListResponse> T tasks(String url, T response) {
        JSONObject json = requestJson(post(url, null), response.status);
        // optJSONArray and optJSONObject each return null when task_info has the other shape, so
        // at most one of the loops below adds entries; a failed request leaves both null and the
        // list empty.
        JSONArray list = json == null ? null : json.optJSONArray("task_info");
        JSONObject byId = json == null ? null : json.optJSONObject("task_info");
        for (int i = 0; list != null && i < list.length(); i++) {
            response.list.add(task(list.optJSONObject(i), null));
        }
        for (Iterator<String> it = byId == null ? null : byId.keys(); it != null && it.hasNext();) {
            String id = it.next();
            // Keyed entries take their id from the key, which task prefers over any task_id inside
            // the entry.
            response.list.add(task(byId.optJSONObject(id), id));
        }
        return response;
    }

    private static BaiduPCSActionInfo.PCSCloudDownloadTaskInfo task(JSONObject json, String id) {
        BaiduPCSActionInfo.PCSCloudDownloadTaskInfo task = new BaiduPCSActionInfo.PCSCloudDownloadTaskInfo();
        // Missing fields fall back to "" or 0 through the opt getters.
        task.taskId = id != null ? id : json.optString("task_id");
        task.sourceUrl = json.optString("source_url");
        task.savePath = json.optString("save_path");
        task.status = json.optInt("status");
        task.fileSize = json.optLong("file_size");
        task.finishedSize = json.optLong("finished_size");
        return task;
    }
}
