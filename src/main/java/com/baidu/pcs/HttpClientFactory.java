/*
 * Every call builds a new DefaultHttpClient, so no cookies or pooled connections pass between the
 * clients it returns.
 */
package com.baidu.pcs;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes the HTTP client of one request or one transfer. DefaultHttpClient keeps the HttpParams
 * that callers set the cookie policy on.
 */
public class HttpClientFactory {

    public static HttpClient makeHttpClient() {
        return new DefaultHttpClient();
    }
}
