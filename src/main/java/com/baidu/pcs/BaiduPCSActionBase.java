/*
 * Every request helper in the package builds on this class. buildUrl composes the REST URL with
 * the token, and post or a GET carries it. execute sends the request with retries, failed turns a
 * bad answer into a status, and requestJson chains the two to return the parsed JSON or null. The
 * token and ondup value are per instance, while Max_Retries is one static count read by every
 * execute. uploadBody makes upload bodies that report bytes written through an UploadCounter, and
 * fileInfo and fileList turn server file entries into value objects.
 */
package com.baidu.pcs;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every request to the storage server, and of the transfer tasks: the token, the
 * same-name option of uploads, the retry count shared by all requests, and the REST plumbing
 * (URL, sending, reading a JSON answer or its error_code/error_msg).
 */
public class BaiduPCSActionBase {

    /** Tries per request, shared by all requests. */
    static int Max_Retries = 3;

    /** The ondup value of an upload ("overwrite" or "newcopy"), or null. */
    protected String mUploadSameNameFile = null;

    /**
     * Null until set; encode turns null into an empty access_token value.
     */
    private String mAccessToken = null;

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setUploadSameNameFile(BaiduPCSActionInfo.PCSUploadSameNameFile option) {
        // The constant's name is the ondup text sent; null clears it, so buildUrl leaves ondup
        // out.
        mUploadSameNameFile = option == null ? null : option.name();
    }

    public static int getMaxRequestRetriesNumber() {
        return Max_Retries;
    }

    public static void setMaxRequestRetriesNumber(int maxRequestRetriesNumber) {
        // Applies to every later request of every instance; 0 or less makes execute send nothing,
        // which failed reports as errorCode -1.
        Max_Retries = maxRequestRetriesNumber;
    }

    /**
     * The URL of one REST method of service ("pcs/file", "pcs/quota", "services/cloud_dl", ...),
     * with the token and the given name/value pairs; pairs with a null value are left out.
     */
    String buildUrl(String service, String method, String... params) {
        // Example: buildUrl("pcs/quota", "info") gives PCS_SERVER +
        // "/rest/2.0/pcs/quota?method=info&access_token=" + the encoded token.
        StringBuilder url = new StringBuilder(BaiduPCSActionInfo.PCS_SERVER).append("/rest/2.0/").append(service)
                .append("?method=").append(method).append("&access_token=").append(encode(getAccessToken()));
        // params are name/value pairs, and a trailing name without a value is ignored. Names go in
        // as they are; only values are encoded.
        for (int i = 0; i + 1 < params.length; i += 2) {
            // An empty string is kept as "name="; only null drops the pair.
            if (params[i + 1] != null) {
                url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
            }
        }
        return url.toString();
    }

    static String encode(String value) {
        try {
            // Form encoding: a space becomes "+" and a comma becomes %2C.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime must support UTF-8, so this cannot happen in practice.
            throw new IllegalStateException(e);
        }
    }

    /** A POST whose form body carries param, the JSON argument of the batch methods. */
    static HttpPost post(String url, Object param) {
        HttpPost post = new HttpPost(url);
        // Without param the POST has no body.
        if (param != null) {
            try {
                post.setEntity(new UrlEncodedFormEntity(
                        Collections.singletonList(new BasicNameValuePair("param", param.toString())), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return post;
    }

    /** The param of the batch methods: {"list": items}. */
    static JSONObject listParam(List<Map<String, String>> items) {
        // Each map is one item of the list, for example {"path": p} for a delete.
        return new JSONObject(Collections.singletonMap("list", items));
    }

    /** Sends request, up to Max_Retries times while no answer comes. */
    static PCSRawHTTPResponse execute(HttpUriRequest request) {
        PCSRawHTTPResponse raw = new PCSRawHTTPResponse();
        HttpClient client = HttpClientFactory.makeHttpClient();
        // Only an IOException leads to another try; any answer, even an HTTP error, ends the loop.
        // Example with 3 tries: two timeouts then a 500 send three times and return the 500, while
        // message still holds the second timeout's text.
        for (int i = 0; raw.response == null && i < Max_Retries; i++) {
            try {
                raw.response = client.execute(request);
            } catch (IOException e) {
                raw.message = e.getMessage();
            }
        }
        return raw;
    }

    /**
     * True when raw is no success (no answer, or an HTTP error); status then holds the server's
     * error_code and error_msg, or -1 and why.
     */
    static boolean failed(PCSRawHTTPResponse raw, BaiduPCSActionInfo.PCSSimplefiedResponse status) {
        HttpResponse response = raw.response;
        // Any code below 300 passes, including 206 for a ranged download; redirects and errors
        // fail.
        if (response != null && response.getStatusLine().getStatusCode() < 300) {
            return false;
        }
        // With no answer, the result is -1 and the last exception message.
        status.errorCode = -1;
        status.message = raw.message;
        if (response != null) {
            // The status line replaces that message, and a JSON body with error_code then replaces
            // both. Example: a 404 with {"error_code":31066,...} gives errorCode 31066.
            status.message = response.getStatusLine().toString();
            try {
                JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
                // getInt throws when error_code is absent, which leaves -1 and the status line; a
                // missing error_msg gives "".
                status.errorCode = json.getInt("error_code");
                status.message = json.optString("error_msg");
            } catch (IOException | JSONException e) {
                // not a JSON error: the status line stays the message
            }
        }
        return true;
    }

    /** Sends request and reads its JSON answer; null on failure, which status then describes. */
    static JSONObject requestJson(HttpUriRequest request, BaiduPCSActionInfo.PCSSimplefiedResponse status) {
        PCSRawHTTPResponse raw = execute(request);
        if (failed(raw, status)) {
            return null;
        }
        try {
            // On success status is untouched, so errorCode stays 0. A success body that is empty
            // or not a JSON object fails here with -1.
            return new JSONObject(EntityUtils.toString(raw.response.getEntity(), "UTF-8"));
        } catch (IOException | JSONException e) {
            status.errorCode = -1;
            status.message = e.getMessage();
            return null;
        }
    }

    /** Told the bytes of an upload body sent so far; an IOException stops the upload. */
    interface UploadCounter {
        /**
         * bytes is the running total since the body began, not the size of the last write.
         */
        void sent(long bytes) throws IOException;
    }

    /** The multipart body of an upload, file as its part "file". */
    static HttpEntity uploadBody(File file, final UploadCounter counter) {
        // The local file's name goes as the part's filename.
        HttpEntity body = MultipartEntityBuilder.create()
                .addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, file.getName()).build();
        return new HttpEntityWrapper(body) {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                super.writeTo(new FilterOutputStream(out) {
                    private long mSent = 0;

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        // The chunk goes straight to the wrapped stream rather than through
                        // FilterOutputStream's byte-at-a-time write. The count includes multipart
                        // boundaries and headers, so it ends above the file's length.
                        out.write(b, off, len);
                        mSent += len;
                        // Called after the chunk is written; an exception thrown here ends
                        // writeTo, and with it the sending of the body.
                        counter.sent(mSent);
                    }
                });
            }
        };
    }

    static BaiduPCSActionInfo.PCSCommonFileInfo fileInfo(JSONObject json) {
        BaiduPCSActionInfo.PCSCommonFileInfo info = new BaiduPCSActionInfo.PCSCommonFileInfo();
        info.path = json.optString("path");
        // Only isdir 1 counts as a folder; missing fields read as "" or 0.
        info.isDir = json.optInt("isdir") == 1;
        info.size = json.optLong("size");
        info.cTime = json.optLong("ctime");
        return info;
    }

    static List<BaiduPCSActionInfo.PCSCommonFileInfo> fileList(JSONObject json) {
        List<BaiduPCSActionInfo.PCSCommonFileInfo> list = new ArrayList<BaiduPCSActionInfo.PCSCommonFileInfo>();
        JSONArray array = json.optJSONArray("list");
        // A missing list gives an empty result.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(fileInfo(array.optJSONObject(i)));
        }
        return list;
    }
}
