/*
 * Every download goes through fetch: one GET, the failed check, then a copy of the body to the
 * local file, with the listener polled before each chunk. A failure or cancel puts -1 or the
 * server's code in the returned status and leaves any bytes already written; nothing resumes. The
 * batch variant downloads a zip into the target folder, hands it to BaiduPCSFileHelper to unpack
 * on success, and deletes it either way.
 */
package com.baidu.pcs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads in one request: a file (file?method=download), a file through the stream service
 * (stream?method=download), a video in a codec (file?method=streaming), or several entries as one
 * zip archive (file?method=batchdownload) that is then unpacked.
 */
class BaiduPCSDownloader extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSSimplefiedResponse downloadFile(String remotePath, String localPath,
            BaiduPCSStatusListener listener) {
        return fetch(buildUrl("pcs/file", "download", "path", remotePath), localPath, listener);
    }

    BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileFromStream(String remotePath, String localPath,
            BaiduPCSStatusListener listener) {
        return fetch(buildUrl("pcs/stream", "download", "path", remotePath), localPath, listener);
    }

    BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileWithSpecificCodecType(String remotePath, String localPath,
            String codecType, BaiduPCSStatusListener listener) {
        return fetch(buildUrl("pcs/file", "streaming", "path", remotePath, "type", codecType), localPath, listener);
    }

    BaiduPCSActionInfo.PCSSimplefiedResponse batchDownloadFiles(List<String> remotePaths, String localDirectory,
            BaiduPCSStatusListener listener) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (String path : remotePaths) {
            list.add(Collections.singletonMap("path", path));
        }
        // The archive goes inside localDirectory, named from the current time in milliseconds, as
        // batch<millis>.zip.
        String zip = new File(localDirectory, "batch" + System.currentTimeMillis() + ".zip").getPath();
        // Unlike the deletes, which use post, this list travels as the param query value of a GET.
        BaiduPCSActionInfo.PCSSimplefiedResponse response = fetch(buildUrl("pcs/file", "batchdownload",
                "param", listParam(list).toString()), zip, listener);
        if (response.errorCode == 0) {
            BaiduPCSFileHelper.unZipToCurrentPath(zip, response);
        }
        // Deleted on failure too, which also removes a partial download.
        new File(zip).delete();
        return response;
    }

    /** Saves what url serves to localPath; the listener follows and may stop it. */
    private BaiduPCSActionInfo.PCSSimplefiedResponse fetch(String url, String localPath, BaiduPCSStatusListener listener) {
        BaiduPCSActionInfo.PCSSimplefiedResponse response = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        HttpGet get = new HttpGet(url);
        PCSRawHTTPResponse raw = execute(get);
        if (failed(raw, response)) {
            return response;
        }
        HttpEntity entity = raw.response.getEntity();
        File local = new File(localPath);
        // Creates any missing folders above the target file.
        local.getParentFile().mkdirs();
        try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(local)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            long reported = 0;
            for (int n; (n = in.read(buffer)) != -1;) {
                if (listener != null && !listener.toContinue()) {
                    // Aborting drops the connection, and the exception below turns the cancel into
                    // errorCode -1 with message "download cancelled".
                    get.abort();
                    throw new IOException("download cancelled");
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // reported starts at 0, so the first chunk always reports, and after that at most
                // once per progressInterval. The total is the entity's content length, -1 when the
                // server sends none.
                if (listener != null && now - reported >= listener.progressInterval()) {
                    listener.onProgress(done, entity.getContentLength());
                    reported = now;
                }
            }
        } catch (IOException e) {
            response.errorCode = -1;
            response.message = e.getMessage();
        }
        return response;
    }
}
