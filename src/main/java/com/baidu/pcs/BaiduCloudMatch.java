/*
 * Asks the server to create a remote file from content it already stores, without sending any
 * bytes. The request carries the local file's length, its full MD5 and the MD5 of its first 256
 * KiB. One pass over the file feeds both digests. The answer body is not read, so the outcome
 * lives only in the returned status.
 */
package com.baidu.pcs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Instant upload (file?method=rapidupload): the server makes the file from one it already holds
 * with the same length and MD5s, or answers 31079 when it holds none.
 */
class BaiduCloudMatch extends BaiduPCSActionBase {

    /** The MD5 of the first 256 KiB goes as slice-md5. */
    private static final int SLICE = 256 * 1024;

    BaiduCloudMatch(String accessToken) {
        setAccessToken(accessToken);
    }

    BaiduPCSActionInfo.PCSFileInfoResponse cloudMatch(String localPath, String remotePath) {
        BaiduPCSActionInfo.PCSFileInfoResponse response = new BaiduPCSActionInfo.PCSFileInfoResponse();
        File file = new File(localPath);
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest content = MessageDigest.getInstance("MD5");
            MessageDigest slice = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            long read = 0;
            for (int n; (n = in.read(buffer)) != -1; read += n) {
                content.update(buffer, 0, n);
                // read counts the bytes before this chunk, so only the part below SLICE is fed.
                // Example: read 260000 and n 5000 feed 2144 bytes, and later chunks feed 0. For a
                // file under 256 KiB, both digests are equal.
                slice.update(buffer, 0, (int) Math.max(0, Math.min(n, SLICE - read)));
            }
            // content-length is the file's length on disk when the request is built; ondup is left
            // out when unset.
            requestJson(post(buildUrl("pcs/file", "rapidupload", "path", remotePath,
                    "content-length", String.valueOf(file.length()), "content-md5", hex(content.digest()),
                    "slice-md5", hex(slice.digest()), "ondup", mUploadSameNameFile), null), response.status);
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable local file ends here with -1, and no request is sent.
            response.status.errorCode = -1;
            response.status.message = e.getMessage();
        }
        return response;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, a negative one as its unsigned value: -1
            // gives "ff", so a 16-byte digest gives 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
