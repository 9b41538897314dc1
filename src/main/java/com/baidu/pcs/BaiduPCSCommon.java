/*
 * Keeps one process-wide holder of the context, token and account id. Every accessor is
 * synchronized on it, so threads see the latest values. Null tokens and ids are stored as "", and
 * destroy returns all three to the unset state.
 */
package com.baidu.pcs;

import android.content.Context;

/**
 * What the transfer manager and its tasks share: the context, the token and the account whose
 * tasks are loaded. The token and the account read "" while unset.
 */
public class BaiduPCSCommon {

    /**
     * Created with the class, so getInstance never returns null.
     */
    private static final BaiduPCSCommon sInstance = new BaiduPCSCommon();

    private Context mContext = null;
    private String mAccessToken = "";
    private String mAccountID = "";

    public static BaiduPCSCommon getInstance() {
        return sInstance;
    }

    public synchronized Context getContext() {
        return mContext;
    }

    public synchronized void setContext(Context context) {
        mContext = context;
    }

    public synchronized String getAccessToken() {
        return mAccessToken;
    }

    public synchronized void setAccessToken(String accessToken) {
        mAccessToken = accessToken == null ? "" : accessToken;
    }

    public synchronized String getAccountID() {
        return mAccountID;
    }

    public synchronized void setAccountID(String accountID) {
        mAccountID = accountID == null ? "" : accountID;
    }

    public synchronized void destroy() {
        mContext = null;
        mAccessToken = "";
        mAccountID = "";
    }
}
