/*
 * Sends the SDK's HTTP requests through HttpURLConnection and hands back the whole reply body as
 * text. Both GET forms and both POST forms end in request: a GET passes a null body, a POST a
 * form-encoded body built by the three-argument httpPostString. request picks the method from that
 * body alone, so null means GET and anything else means POST, even an empty string. No state is
 * shared between calls; each opens and disconnects its own connection.
 */
package com.zalmevik.hitv.hicloud.http;

import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP GET and form POST of the SDK's requests. Each returns the reply body decoded in the given
 * charset (UTF-8 when null), or null when the request fails or the server answers other than 200.
 * The last boolean of the longer forms is taken from the callers as they are (true for the Alipay
 * calls, false for the token grants); requests go the same way either way.
 */
public class HttpHandler {

    /**
     * Milliseconds, applied to both the connect and the read timeout, so a slow server can take up
     * to 15 s to connect and again up to 15 s on a blocked read before the call gives null.
     */
    private static final int TIMEOUT = 15000;

    public static String httpGetString(String url, String charset) {
        // A null body leaves the connection on its default method, GET.
        return request(url, charset, null);
    }

    public static String httpGetString(String url, String charset, boolean flag) {
        return request(url, charset, null);
    }

    public static String httpPostString(String url, String charset, HashMap<String, String> params) {
        // This charset both URL-encodes the pairs and is passed on to request, which writes the
        // body and decodes the reply with it.
        String cs = charset == null ? "UTF-8" : charset;
        StringBuilder body = new StringBuilder();
        try {
            // HashMap has no order, so pairs may go out in any order: {a=1, b=null} gives "a=1&b="
            // or "b=&a=1". An empty map gives an empty body, which request still sends as a POST.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), cs)).append('=')
                        .append(URLEncoder.encode(value, cs));
            }
        } catch (IOException e) {
            // An unknown charset name makes URLEncoder.encode throw UnsupportedEncodingException,
            // an IOException, so the call returns null before any connection is opened.
            e.printStackTrace();
            return null;
        }
        return request(url, cs, body.toString());
    }

    public static String httpPostString(String url, String charset, HashMap<String, String> params,
            boolean flag) {
        return httpPostString(url, charset, params);
    }

    private static String request(String url, String charset, String body) {
        if (SDKUtil.isEmpty(url)) {
            // No connection is opened for an empty url.
            return null;
        }
        String cs = charset == null ? "UTF-8" : charset;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any non-null body, even "", switches to POST; setDoOutput must come before
            // getOutputStream.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                // The body bytes use the same charset as the URL encoding, so the percent-escapes
                // and the bytes agree.
                out.write(body.getBytes(cs));
                out.close();
            }
            // Only 200 counts: any other status, even another 2xx such as 204, gives null and the
            // body is never read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the body.
            for (int n; (n = in.read(buffer)) != -1;) {
                data.write(buffer, 0, n);
            }
            in.close();
            // Decodes the collected bytes once with the chosen charset.
            return data.toString(cs);
        } catch (IOException e) {
            // Any IOException, a SocketTimeoutException included, is printed and turned into null.
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early null for a non-200 status.
                conn.disconnect();
            }
        }
    }
}
