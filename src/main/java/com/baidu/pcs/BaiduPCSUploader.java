/*
 * Uploads one local file to a remote path in a single POST. The body reports each chunk sent to a
 * counter, which both checks for cancellation and reports throttled progress to the listener. What
 * the server answers fills response.status.
 */
package com.baidu.pcs;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpPost;

/**
 * Uploads one file in one request (file?method=upload).
 */
class BaiduPCSUploader extends BaiduPCSActionBase {

    BaiduPCSUploader(String accessToken) {
        setAccessToken(accessToken);
    }

    BaiduPCSActionInfo.PCSFileInfoResponse uploadFile(String localPath, String remotePath,
            final BaiduPCSStatusListener listener) {
        BaiduPCSActionInfo.PCSFileInfoResponse response = new BaiduPCSActionInfo.PCSFileInfoResponse();
        final File file = new File(localPath);
        // A missing path or a folder fails here with -1 before any request is made.
        if (!file.isFile()) {
            response.status.errorCode = -1;
            response.status.message = "file does not exist: " + localPath;
            return response;
        }
        HttpPost post = new HttpPost(buildUrl("pcs/file", "upload", "path", remotePath, "ondup", mUploadSameNameFile));
        post.setEntity(uploadBody(file, new UploadCounter() {
            // Starts at 0, so the first sent call always reports progress.
            private long mReported = 0;

            @Override
            public void sent(long bytes) throws IOException {
                if (listener == null) {
                    return;
                }
                // The IOException thrown here ends the upload, which is how a false toContinue
                // cancels it.
                if (!listener.toContinue()) {
                    throw new IOException("upload cancelled");
                }
                long now = System.currentTimeMillis();
                // With an interval of 500 ms, calls at t, t+200 and t+600 report at t and t+600
                // only.
                if (now - mReported >= listener.progressInterval()) {
                    // bytes is clamped to the file's length so progress never reads past the
                    // total.
                    listener.onProgress(Math.min(bytes, file.length()), file.length());
                    mReported = now;
                }
            }
        }));
        requestJson(post, response.status);
        return response;
    }
}
