/*
 * Holds only the HiSDKInfo and BaseService's setup; getService builds a fresh instance on every
 * call, so nothing is shared between callers.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;

/**
 * App store service: none of its calls is used, so it holds only its settings.
 */
public class AppStoreService extends BaseService {

    protected AppStoreService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static AppStoreService getService(HiSDKInfo hisdkInfo) {
        return new AppStoreService(hisdkInfo);
    }
}
