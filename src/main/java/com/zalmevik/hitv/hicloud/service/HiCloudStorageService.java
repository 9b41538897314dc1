/*
 * Holds only the HiSDKInfo and BaseService's setup; getService builds a new instance on every
 * call, so callers never share one.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;

/**
 * Cloud storage service: none of its calls is used, so it holds only its settings.
 */
public class HiCloudStorageService extends BaseService {

    protected HiCloudStorageService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static HiCloudStorageService getService(HiSDKInfo hisdkInfo) {
        return new HiCloudStorageService(hisdkInfo);
    }
}
