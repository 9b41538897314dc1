/*
 * Declares the ad calls, each taking a caller-built parameter map and returning the raw reply
 * string for the caller to parse. Instances come only through getService, since the constructor is
 * protected and the class abstract.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.service.impl.AdEngineServiceImpl;

import java.util.HashMap;

/**
 * Ad insertion: the ad strategy and ad links, as the server's raw replies.
 */
public abstract class AdEngineService extends BaseService {

    protected AdEngineService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static AdEngineService getService(HiSDKInfo hisdkInfo) {
        return AdEngineServiceImpl.getInstance(hisdkInfo);
    }

    public abstract String getAdStrategy(HashMap<String, String> params);

    public abstract String getAdLinkInfo(HashMap<String, String> params);
}
