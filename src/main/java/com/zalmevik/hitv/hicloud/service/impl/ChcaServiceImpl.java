/*
 * Sends EPG channel, category, program, preview and search requests to one HTTPS endpoint and
 * returns the raw response text. init fills empty HiSDKInfo fields with defaults and stores a
 * default query string that already carries the token. assembleUrl puts an action parameter in
 * front of the caller's pairs, while assembleEpgUrl adds only the caller's pairs and no action.
 * The GET methods put the parameters in the URL, whereas reportChannelInfo and getSearchList build
 * a URL from the defaults alone and send the map as a POST body.
 */
package com.zalmevik.hitv.hicloud.service.impl;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.http.HttpHandler;
import com.zalmevik.hitv.hicloud.service.ChcaService;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * EPG相关功能
 */
public class ChcaServiceImpl extends ChcaService {

    /**
     * Shared instance handed out by getInstance; it is created once under the class lock.
     */
    private static ChcaService chcaService;

    protected ChcaServiceImpl(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    /**
     * 获取单例
     *
     * @param hisdkInfo HI SDK信息
     * @return 单例对象
     */
    public static ChcaService getInstance(HiSDKInfo hisdkInfo) {
        // First call constructs; later calls pass the new HiSDKInfo to refresh on the existing
        // instance instead.
        if (chcaService == null) {
            synchronized (ChcaServiceImpl.class) {
                if (chcaService == null) {
                    chcaService = new ChcaServiceImpl(hisdkInfo);
                }
            }
        } else {
            chcaService.refresh(hisdkInfo);
        }
        return chcaService;
    }

    @Override
    protected void init() {
        // Defaults apply only to empty fields and must be set before defaultParams below reads
        // them; otherwise an empty time zone or domain would end up in every URL.
        if (SDKUtil.isEmpty(getHiSDKInfo().getPrefix())) {
            getHiSDKInfo().setPrefix("cgi-bin/epg_index.fcgi");
        }
        if (SDKUtil.isEmpty(getHiSDKInfo().getTimeZone())) {
            getHiSDKInfo().setTimeZone("8");
        }
        if (SDKUtil.isEmpty(getHiSDKInfo().getTvMode())) {
            getHiSDKInfo().setTvMode("Hicloud");
        }
        if (SDKUtil.isEmpty(getHiSDKInfo().getDomainName())) {
            getHiSDKInfo().setDomainName("service.example:8080");
        }

        StringBuilder defaultParams = new StringBuilder();
        // The token is part of this string, which is why neither assembleUrl overload here appends
        // it separately; a token change reaches the URLs only when init builds the string again.
        defaultParams.append("token").append("=").append(getHiSDKInfo().getToken()).append("&")
                .append("language_id").append("=").append(getHiSDKInfo().getLanguageId()).append("&")
                .append("tm_zone").append("=").append(getHiSDKInfo().getTimeZone()).append("&")
                .append("tv_mode").append("=").append(getHiSDKInfo().getTvMode()).append("&")
                .append("filterflag").append("=").append(getHiSDKInfo().getFilterFlag());
        setDefaultParameter(defaultParams);
        super.init();
    }

    @Override
    public String getServiceList(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleUrl("CHCA_GetServiceList", params), "UTF-8");
        return result;
    }

    @Override
    public String getChannelListInfo(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }

    @Override
    public String reportChannelInfo(HashMap<String, String> params) {
        // Passing null limits the query to the default parameters; the caller's map goes in the
        // POST body instead.
        String url = assembleEpgUrl(null);
        String result = HttpHandler.httpPostString(url, "UTF-8", params);
        return result;
    }

    @Override
    public String getCategoryList(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }

    @Override
    public String getSearchList(HashMap<String, String> params) {
        String url = assembleEpgUrl(null);
        String result = HttpHandler.httpPostString(url, "UTF-8", params);
        return result;
    }

    @Override
    public String getCategoryContentList(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }

    @Override
    public String getPromotionList(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }

    @Override
    public String getTopicContentList(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }

    @Override
    public String getDiffChannelProgList(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }

    @Override
    public String getRelatedChannelProgList(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }

    @Override
    public String getChannelProgList(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }

    @Override
    public String getProgDetailInfo(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }

    @Override
    public String getAllThirdChannelInfo(HashMap<String, String> params) {
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }

    /**
     * 组装EPG请求链接
     *
     * @param params 拼接链接时所需的参数
     * @return 请求的链接
     */
    protected String assembleEpgUrl(Map<String, String> params) {
        StringBuilder url = new StringBuilder();
        url.append("https://").append(getHiSDKInfo().getDomainName()).append("/").append(getHiSDKInfo().getPrefix())
                .append("?");
        if (params != null) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                // Values go through SDKUtil.toUTF_8 before being appended; keys are appended
                // unchanged, and pair order follows the HashMap.
                value = SDKUtil.toUTF_8(value);
                url.append(key).append("=").append(value).append("&");
            }
        }
        url.append(getDefaultParameter());
        return url.toString();
    }

    /**
     * 根据Action拼接请求链接
     *
     * @param action 请求动作
     * @return 请求的链接
     */
    @Override
    protected String assembleUrl(String action) {
        // No caller pairs: the result is action=... followed directly by the default string.
        StringBuilder url = new StringBuilder();
        url.append("https://").append(getHiSDKInfo().getDomainName()).append("/").append(getHiSDKInfo().getPrefix())
                .append("?").append("action").append("=").append(action).append("&")
                .append(getDefaultParameter());
        return url.toString();
    }

    /**
     * 根据Action和请求参数拼接请求链接
     *
     * @param action 请求动作
     * @param params 请求参数列表
     * @return 请求的链接
     */
    @Override
    protected String assembleUrl(String action, Map<String, String> params) {
        // A null map gives an empty string; unlike assembleEpgUrl, this overload does not fall
        // back to the defaults alone.
        if (params == null) {
            return "";
        }
        StringBuilder url = new StringBuilder();
        url.append("https://")
                .append(getHiSDKInfo().getDomainName())
                .append("/")
                .append(getHiSDKInfo().getPrefix())
                .append("?")
                .append("action").append("=").append(action)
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
    public String getChannelPreviewProgList(HashMap<String, String> params) {
        // Same pattern as the other EPG GET methods: the caller's map becomes the query, followed
        // by the defaults.
        String result = HttpHandler.httpGetString(assembleEpgUrl(params), "UTF-8");
        return result;
    }
}
