/*
 * Two static string helpers for the SDK: a blank check and UTF-8 encoding for URL query values.
 */
package com.zalmevik.hitv.hicloud.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Text helpers of the SDK.
 */
public class SDKUtil {

    /** True for null, empty or blank text. */
    public static boolean isEmpty(String str) {
        // trim() removes leading and trailing characters up to U+0020, so a string such as two
        // spaces and a tab counts as empty.
        return str == null || str.trim().length() == 0;
    }

    /** Encodes a value for a URL query in UTF-8; null gives "". */
    public static String toUTF_8(String str) {
        if (str == null) {
            return "";
        }
        try {
            // URLEncoder writes a space as + and other reserved characters as %XX of their UTF-8
            // bytes, so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }
}
