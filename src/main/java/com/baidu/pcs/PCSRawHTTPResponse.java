/*
 * Carries one request's outcome as two public fields, both null until set.
 */
package com.baidu.pcs;

import org.apache.http.HttpResponse;

/**
 * The answer to one request: response stays null when no attempt got one, and message then says
 * why.
 */
public class PCSRawHTTPResponse {
    public HttpResponse response = null;
    public String message = null;
}
