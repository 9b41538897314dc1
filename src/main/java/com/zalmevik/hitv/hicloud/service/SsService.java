/*
 * Holds only the HiSDKInfo and BaseService's setup; getService builds a new instance on each call,
 * so nothing is shared.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;

/**
 * Ss service: none of its calls is used, so it holds only its settings.
 */
public class SsService extends BaseService {

    protected SsService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static SsService getService(HiSDKInfo hisdkInfo) {
        return new SsService(hisdkInfo);
    }
}
