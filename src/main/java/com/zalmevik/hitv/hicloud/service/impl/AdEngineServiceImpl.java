/*
 * Builds and sends the GET requests for ad strategy and ad link info to one HTTPS endpoint,
 * returning the reply as UTF-8 text. getInstance keeps one shared instance. init fills empty
 * HiSDKInfo fields with fixed defaults and stores them as a default query string. assembleUrl
 * joins the action, the token, the caller's pairs and that string into the URL that both public
 * methods fetch. Because the default string is built in init, later changes to the language, zip
 * or country fields show up only after init runs again.
 */
package com.zalmevik.hitv.hicloud.service.impl;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.http.HttpHandler;
import com.zalmevik.hitv.hicloud.service.AdEngineService;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 插播功能
 */
public class AdEngineServiceImpl extends AdEngineService {

    /**
     * volatile so that the unsynchronized first null check in getInstance sees a fully constructed
     * instance published by another thread.
     */
    private static volatile AdEngineService adEngineService;

    protected AdEngineServiceImpl(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    /**
     * 获取单例
     *
     * @param hisdkInfo HI SDK信息
     * @return 单例对象
     */
    public static AdEngineService getInstance(HiSDKInfo hisdkInfo) {
        // Only the first call constructs; every later call passes its HiSDKInfo to refresh on the
        // existing instance, so the most recent caller's info is applied.
        if (adEngineService == null) {
            synchronized (AdEngineServiceImpl.class) {
                if (adEngineService == null) {
                    adEngineService = new AdEngineServiceImpl(hisdkInfo);
                }
            }
        } else {
            adEngineService.refresh(hisdkInfo);
        }
        return adEngineService;
    }

    @Override
    protected void init() {
        // Each default is applied only when the field is empty, so values the caller set are kept;
        // this must run before defaultParams below reads the fields.
        if (SDKUtil.isEmpty(getHiSDKInfo().getPrefix())) {
            getHiSDKInfo().setPrefix("cgi-bin/epg_index.fcgi");
        }
        if (SDKUtil.isEmpty(getHiSDKInfo().getOsVersion())) {
            getHiSDKInfo().setOsVersion("2.3");
        }
        if (SDKUtil.isEmpty(getHiSDKInfo().getOsType())) {
            getHiSDKInfo().setOsType("1");
        }
        if (SDKUtil.isEmpty(getHiSDKInfo().getDomainName())) {
            getHiSDKInfo().setDomainName("service.example:8080");
        }
        if (SDKUtil.isEmpty(getHiSDKInfo().getTvMode())) {
            getHiSDKInfo().setTvMode("Hicloud");
        }
        StringBuilder defaultParams = new StringBuilder();
        // Yields e.g.
        // language_id=L&os_version=2.3&os_type=1&tv_mode=Hicloud&zipcode=Z&countrycode=C, with no
        // trailing '&' so it can end the URL.
        defaultParams.append("language_id").append("=").append(getHiSDKInfo().getLanguageId()).append("&")
                .append("os_version").append("=").append(getHiSDKInfo().getOsVersion()).append("&")
                .append("os_type").append("=").append(getHiSDKInfo().getOsType()).append("&")
                .append("tv_mode").append("=").append(getHiSDKInfo().getTvMode()).append("&")
                .append("zipcode").append("=").append(getHiSDKInfo().getZipCode()).append("&")
                .append("countrycode").append("=").append(getHiSDKInfo().getCountryCode());
        setDefaultParameter(defaultParams);
        super.init();
    }

    @Override
    protected String assembleUrl(String action) {
        return null;
    }

    @Override
    protected String assembleUrl(String action, Map<String, String> params) {
        // An empty action or a null map gives an empty string rather than a partial URL; an empty
        // map is allowed and simply adds no pairs.
        if (TextUtils.isEmpty(action) || params == null) {
            return "";
        }
        StringBuilder url = new StringBuilder();
        url.append("https://")
                .append(getHiSDKInfo().getDomainName())
                .append("/")
                .append(getHiSDKInfo().getPrefix())
                .append("?")
                .append("action").append("=").append(action)
                .append("&")
                .append("token").append("=").append(getHiSDKInfo().getToken())
                .append("&");
        for (String key : params.keySet()) {
            String value = params.get(key);
            value = SDKUtil.toUTF_8(value);
            url.append(key).append("=").append(value).append("&");
        }
        url.append(getDefaultParameter());
        return url.toString();
    }

    @Override
    public String getAdStrategy(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleUrl("getadstrategy", params), "UTF-8");
        return result;
    }

    @Override
    public String getAdLinkInfo(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleUrl("getadlinkinfo", params), "UTF-8");
        return result;
    }


}
