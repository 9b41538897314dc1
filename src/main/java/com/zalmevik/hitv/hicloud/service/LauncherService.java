/*
 * Holds only the HiSDKInfo and BaseService's setup; getService builds a fresh instance each call,
 * so nothing is shared.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;

/**
 * Launcher service: none of its calls is used, so it holds only its settings.
 */
public class LauncherService extends BaseService {

    protected LauncherService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static LauncherService getService(HiSDKInfo hisdkInfo) {
        return new LauncherService(hisdkInfo);
    }
}
