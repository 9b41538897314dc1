/*
 * Declares the upgrade checks, each offered in a form with fixed arguments and in a parameter-map
 * form. Device checks return DevUpgradeReply and app checks AppUpgradeReply. Clients get the
 * implementation only through getService.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.bean.upgrade.AppUpgradeReply;
import com.zalmevik.hitv.hicloud.bean.upgrade.DevUpgradeReply;
import com.zalmevik.hitv.hicloud.service.impl.UpgradeServiceImpl;

import java.util.HashMap;

/**
 * Upgrade checks of the device firmware and of apps.
 */
public abstract class UpgradeService extends BaseService {

    protected UpgradeService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static UpgradeService getService(HiSDKInfo hisdkInfo) {
        return UpgradeServiceImpl.getInstance(hisdkInfo);
    }

    /**
     * The fixed-argument form takes the access token, the current version and dvcRsv as separate
     * strings.
     */
    public abstract DevUpgradeReply checkDevUpgrade(String accessToken, String currentVersion, String dvcRsv);

    public abstract DevUpgradeReply checkDevUpgrade(HashMap<String, String> params);

    public abstract AppUpgradeReply checkAppUpgrade(String token, String appPkList);

    public abstract AppUpgradeReply checkAppUpgrade(HashMap<String, String> params);
}
