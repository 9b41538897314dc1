/*
 * Declares the payment calls. getRechargeConfig and getAliPayChannelUrl take no parameters, the
 * two recharges share RechargeResult, and in-app pay returns PayResult. Instances come only
 * through getService, since the constructor is protected.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.bean.recharge.PayResult;
import com.zalmevik.hitv.hicloud.bean.recharge.PaymentInfo;
import com.zalmevik.hitv.hicloud.bean.recharge.RechargeResult;
import com.zalmevik.hitv.hicloud.service.impl.RechargeServiceImpl;

import java.util.HashMap;

/**
 * Payment: recharge settings, recharge by TV pay or Alipay, the Alipay channel address and in-app pay.
 */
public abstract class RechargeService extends BaseService {

    protected RechargeService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static RechargeService getService(HiSDKInfo hisdkInfo) {
        return RechargeServiceImpl.getInstance(hisdkInfo);
    }

    public abstract PaymentInfo getRechargeConfig();

    public abstract RechargeResult rechargeByChinaTvPay(HashMap<String, String> params);

    public abstract RechargeResult rechargeByAliPay(HashMap<String, String> params);

    public abstract RechargeResult getAliPayChannelUrl();

    public abstract PayResult appInnerPay(HashMap<String, String> params);
}
