/*
 * Declares the logging calls a terminal makes: registration, heartbeats, single and batch
 * behaviour reports, app and terminal reports, and two strategy fetches. Each takes a caller-built
 * parameter map and returns a typed reply whose status and ErrorInfo come from BaseInfo, and the
 * three reporting calls share StatusInfo. Clients obtain the implementation only through
 * getService.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.AppStrategyInfoList;
import com.zalmevik.hitv.hicloud.bean.pslog.HeartbeatInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.PsRegisterInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.ReportLogInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.StrategyInfo;
import com.zalmevik.hitv.hicloud.bean.storage.StatusInfo;
import com.zalmevik.hitv.hicloud.service.impl.HiCloudPsLogServiceImpl;

import java.util.HashMap;

/**
 * Terminal logging: registration, heartbeats, behaviour, app and terminal reports, log strategies.
 */
public abstract class HiCloudPsLogService extends BaseService {

    protected HiCloudPsLogService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static HiCloudPsLogService getService(HiSDKInfo hisdkInfo) {
        return HiCloudPsLogServiceImpl.getInstance(hisdkInfo);
    }

    public abstract PsRegisterInfo psRegister(HashMap<String, String> params);

    public abstract HeartbeatInfo reportHeartbeat(HashMap<String, String> params);

    public abstract StatusInfo reportBehavior(HashMap<String, String> params);

    /**
     * Returns the same StatusInfo type as a single behaviour report.
     */
    public abstract StatusInfo reportBatchBehavior(HashMap<String, String> params);

    public abstract StatusInfo reportApp(HashMap<String, String> params);

    public abstract StrategyInfo getStrategy(HashMap<String, String> params);

    public abstract ReportLogInfo reportTerminal(HashMap<String, String> params);

    /**
     * The one call whose reply also carries a parsed list of per-log strategies beside the status.
     */
    public abstract AppStrategyInfoList getAppStrategyInfoList(HashMap<String, String> params);
}
