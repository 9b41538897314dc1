/*
 * Asks the server for a scaled copy of an image at the given size and quality and decodes the
 * reply body into response.bitmap.
 */
package com.baidu.pcs;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;

/**
 * A thumbnail of an image, scaled by the server (thumbnail?method=generate).
 */
class BaiduPCSThumbnail extends BaiduPCSActionBase {

    BaiduPCSActionInfo.PCSThumbnailResponse thumbnail(String path, int width, int height, int quality) {
        BaiduPCSActionInfo.PCSThumbnailResponse response = new BaiduPCSActionInfo.PCSThumbnailResponse();
        PCSRawHTTPResponse raw = execute(new HttpGet(buildUrl("pcs/thumbnail", "generate", "path", path,
                "width", String.valueOf(width), "height", String.valueOf(height), "quality", String.valueOf(quality))));
        // failed fills response.status on an unusable reply, so the body is read only after a
        // successful request.
        if (failed(raw, response.status)) {
            return response;
        }
        // try-with-resources closes the body stream even when decoding throws.
        try (InputStream in = raw.response.getEntity().getContent()) {
            // decodeStream yields null for data it cannot decode, and status is then left as it
            // is.
            response.bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // -1 marks a local read error rather than a code from the server.
            response.status.errorCode = -1;
            response.status.message = e.getMessage();
        }
        return response;
    }
}
