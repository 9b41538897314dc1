/*
 * Declares the channel and programme-guide calls a client makes: several list and detail lookups,
 * a search and one channel report. Every call takes a caller-built map of request parameters and
 * returns the reply string unparsed, leaving its format to the caller. The constructor is
 * protected and the class abstract, so clients get the implementation only through getService.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.service.impl.ChcaServiceImpl;

import java.util.HashMap;

/**
 * Channels and programme guide (EPG): each call returns the server's raw reply.
 */
public abstract class ChcaService extends BaseService {

    protected ChcaService(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    public static ChcaService getService(HiSDKInfo hisdkInfo) {
        return ChcaServiceImpl.getInstance(hisdkInfo);
    }

    public abstract String getServiceList(HashMap<String, String> params);

    public abstract String getChannelListInfo(HashMap<String, String> params);

    /**
     * The only call here that sends a report; the others fetch lists or details.
     */
    public abstract String reportChannelInfo(HashMap<String, String> params);

    public abstract String getCategoryList(HashMap<String, String> params);

    public abstract String getSearchList(HashMap<String, String> params);

    public abstract String getCategoryContentList(HashMap<String, String> params);

    public abstract String getPromotionList(HashMap<String, String> params);

    public abstract String getTopicContentList(HashMap<String, String> params);

    public abstract String getDiffChannelProgList(HashMap<String, String> params);

    public abstract String getRelatedChannelProgList(HashMap<String, String> params);

    public abstract String getChannelProgList(HashMap<String, String> params);

    public abstract String getProgDetailInfo(HashMap<String, String> params);

    public abstract String getAllThirdChannelInfo(HashMap<String, String> params);

    public abstract String getChannelPreviewProgList(HashMap<String, String> params);
}
