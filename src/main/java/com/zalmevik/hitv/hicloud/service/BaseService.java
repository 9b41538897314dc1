/*
 * Base of every SDK service: it keeps the HiSDKInfo and a precomputed default query string, and
 * builds request addresses from the HiSDKInfo's domain. Construction and refresh both store the
 * settings and then call init(), so a subclass's init() is where values derived from the settings
 * are rebuilt. Request code then calls assembleUrl for the address and setSystemParameters to add
 * the shared fields to its parameter map.
 */
package com.zalmevik.hitv.hicloud.service;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * What every SDK service shares: the HiSDKInfo it talks to its server with, the default query
 * parameters its init() builds, and the assembly of request addresses and parameters.
 */
public abstract class BaseService {

    private HiSDKInfo hisdkInfo;
    /**
     * Starts empty, so until a subclass sets it, the query form of assembleUrl ends on a bare '&'
     * or '?'.
     */
    private String defaultParameter = "";

    protected BaseService(HiSDKInfo hisdkInfo) {
        this.hisdkInfo = hisdkInfo;
        // init() runs inside the constructor, before any subclass field initializers, so an
        // override must not depend on subclass fields.
        init();
    }

    /** Takes new settings and runs init() on them again. */
    public void refresh(HiSDKInfo hisdkInfo) {
        this.hisdkInfo = hisdkInfo;
        init();
    }

    public HiSDKInfo getHiSDKInfo() {
        return hisdkInfo;
    }

    public void setHiSDKInfo(HiSDKInfo hisdkInfo) {
        // Unlike refresh, this does not rerun init(), so the default parameters still reflect the
        // earlier settings.
        this.hisdkInfo = hisdkInfo;
    }

    /** Services fill their defaults into the HiSDKInfo here, then call super.init(). */
    protected void init() {
    }

    /** https://domain/action */
    protected String assembleUrl(String action) {
        // Always https; a null domain name ends up as the text "null" in the address.
        return "https://" + hisdkInfo.getDomainName() + "/" + action;
    }

    /** https://domain/action?key=value&...&defaults, each value URL-encoded. */
    protected String assembleUrl(String action, Map<String, String> params) {
        StringBuilder url = new StringBuilder(assembleUrl(action)).append("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.append(entry.getKey()).append("=").append(SDKUtil.toUTF_8(entry.getValue())).append("&");
        }
        url.append(getDefaultParameter());
        return url.toString();
    }

    /** The address of an action whose parameters go in a POST body (post) or in the query. */
    protected String assembleUrl(String action, boolean post) {
        // With post false this is the query form with an empty map: "?" followed by the default
        // parameters.
        return post ? assembleUrl(action) : assembleUrl(action, new HashMap<String, String>());
    }

    /** Adds the terminal's system parameters to a request's parameters. */
    protected void setSystemParameters(HashMap<String, String> params) {
        // put replaces any value the caller gave under these five keys.
        params.put("languageId", hisdkInfo.getLanguageId());
        params.put("version", hisdkInfo.getVersion());
        params.put("format", hisdkInfo.getFormat());
        params.put("sign", hisdkInfo.getSign());
        params.put("timeStamp", hisdkInfo.getTimeStamp());
    }

    protected void setDefaultParameter(StringBuilder defaultParameter) {
        // Stores the builder's current text; later changes to the builder are not seen.
        this.defaultParameter = defaultParameter.toString();
    }

    protected String getDefaultParameter() {
        return defaultParameter;
    }
}
