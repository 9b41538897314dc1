/*
 * Holds only the HiSDKInfo and BaseService's setup; getService builds a new instance on each call,
 * so nothing is shared.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;

/**
 * Social network service: none of its calls is used, so it holds only its settings.
 */
public class HiCloudSNSService extends BaseService {

    protected HiCloudSNSService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static HiCloudSNSService getService(HiSDKInfo hisdkInfo) {
        return new HiCloudSNSService(hisdkInfo);
    }
}
