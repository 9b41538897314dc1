/*
 * Calls the log-reporting service. Registration, heartbeat, behavior, batch behavior, app and
 * terminal reports go out as POSTs, and the two strategy lookups go out as GETs; PsLogParser turns
 * each XML reply into a bean. The POST methods build a bare URL from the domain and the action
 * path, then merge getDefaultParmHashMap into the caller's map, which becomes the form body. The
 * GET methods instead put the caller's pairs and a default string into the query. A caught parser
 * exception is printed and the method returns null, so callers must check every result for null.
 */
package com.zalmevik.hitv.hicloud.service.impl;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.AppStrategyInfoList;
import com.zalmevik.hitv.hicloud.bean.pslog.HeartbeatInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.PsRegisterInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.ReportLogInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.StrategyInfo;
import com.zalmevik.hitv.hicloud.bean.storage.StatusInfo;
import com.zalmevik.hitv.hicloud.http.HttpHandler;
import com.zalmevik.hitv.hicloud.parser.PsLogParser;
import com.zalmevik.hitv.hicloud.service.HiCloudPsLogService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * hisense cloud ps log 上报接口\HiCloudPsLogService接口的实现，实现了对上报接口的调用
 * 通过URL对对应的接口发出http请求上报或获取日志，
 * 包括注册、上报心跳、上报行为、上报APP、上报终端信息、获取上报策略等功能。
 */
public class HiCloudPsLogServiceImpl extends HiCloudPsLogService {

    /**
     * hisense cloud ps log 上报接口\HiCloudPsLogService 接口的实现，实现了对上报接口的调用
     */
    private static HiCloudPsLogService hiCloudPsLogService;

    /**
     * @param hisdkInfo Hi SDK信息
     */
    protected HiCloudPsLogServiceImpl(HiSDKInfo hisdkInfo) {
        super(hisdkInfo);
    }

    /**
     * init only delegates: unlike the other services, this one sets no defaults and no default
     * parameter string, because both URL builders read HiSDKInfo on every call.
     */
    @Override
    protected void init() {
        super.init();
    }

    /**
     * 根据ACTION返回完整的URL地址,完整域名地址在hisdKInfo中设置
     *
     * @param action 方法名
     * @return 拼装后的url
     */
    @Override
    protected String assembleUrl(String action) {
        HiSDKInfo hisdkInfo = getHiSDKInfo();
        StringBuilder url = new StringBuilder();
        url.append("https://").append(hisdkInfo.getDomainName()).append("/").append(action);
        return url.toString();
    }

    /**
     * 根据ACTION和参数列表，返回完整的URL
     *
     * @param action 方法名
     * @param params 参数列表
     * @return 拼装后的URL
     */
    @Override
    protected String assembleUrl(String action, Map<String, String> params) {
        HiSDKInfo hisdkInfo = getHiSDKInfo();
        StringBuilder defaultParams = new StringBuilder();
        // Built on every call, so changes to the HiSDKInfo fields show up at once; timeStamp here
        // is HiSDKInfo's stored value, not the current time that getDefaultParmHashMap uses.
        defaultParams.append("languageId").append("=").append(hisdkInfo.getLanguageId())
                .append("&").append("version").append("=").append(hisdkInfo.getVersion()).append("&")
                .append("accessToken").append("=").append(hisdkInfo.getToken()).append("&")
                .append("format").append("=").append(hisdkInfo.getFormat()).append("&")
                .append("sign").append("=").append(hisdkInfo.getSign()).append("&")
                .append("timeStamp").append("=").append(hisdkInfo.getTimeStamp());
        StringBuilder url = new StringBuilder();
        url.append("https://").append(hisdkInfo.getDomainName()).append("/").append(action).append("?");

        if (params != null) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                // Values are appended exactly as passed, with no encoding step; a null map adds no
                // pairs and the defaults follow the '?' directly.
                url.append(key).append("=").append(value).append("&");
            }
        }
        url.append(defaultParams);
        return url.toString();
    }

    /**
     * 获取默认调用参数列表
     *
     * @return 默认参数列表
     */
    public HashMap<String, String> getDefaultParmHashMap() {
        HiSDKInfo hisdkInfo = getHiSDKInfo();
        // A new map is built on each call; timeStamp is the current time in milliseconds, so two
        // calls give different values.
        HashMap<String, String> defaultHashMap = new HashMap<String, String>();
        defaultHashMap.put("languageId", hisdkInfo.getLanguageId());
        defaultHashMap.put("version", hisdkInfo.getVersion());
        defaultHashMap.put("accessToken", hisdkInfo.getToken());
        defaultHashMap.put("format", hisdkInfo.getFormat());
        defaultHashMap.put("sign", hisdkInfo.getSign());
        defaultHashMap.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        return defaultHashMap;
    }

    /**
     * @param hisdkInfo HI SDK信息
     * @return 获得HiCloudPsLogService接口的实现
     */
    public static HiCloudPsLogService getInstance(HiSDKInfo hisdkInfo) {
        // First call constructs; later calls pass their HiSDKInfo to refresh on the shared
        // instance.
        if (hiCloudPsLogService == null) {
            synchronized (HiCloudPsLogServiceImpl.class) {
                if (hiCloudPsLogService == null) {
                    hiCloudPsLogService = new HiCloudPsLogServiceImpl(hisdkInfo);
                }
            }
        } else {
            hiCloudPsLogService.refresh(hisdkInfo);
        }
        return hiCloudPsLogService;
    }

    /**
     * 注册
     *
     * @param params 参数
     * @return 注册结果
     */
    @Override
    public PsRegisterInfo psRegister(HashMap<String, String> params) {
        PsRegisterInfo psRegisterInfo = null;
        String action = "ps/register";
        String url = assembleUrl(action);
        // putAll writes into the caller's map, so the defaults overwrite any keys of the same name
        // and the caller sees the added entries afterwards; a null map throws here.
        params.putAll(getDefaultParmHashMap());
        String xml = HttpHandler.httpPostString(url, null, params);
        // The raw reply is printed to standard output before it is parsed.
        System.out.println("HiCloudPsLogService : psRegister xml is : " + xml);
        try {
            // Only IOException is caught here, while the other report methods catch every
            // Exception, so any other exception from the parser reaches the caller.
            psRegisterInfo = PsLogParser.psRegister(xml);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return psRegisterInfo;
    }

    /**
     * 上报心跳
     *
     * @param params 参数
     * @return 心跳结果
     */
    @Override
    public HeartbeatInfo reportHeartbeat(HashMap<String, String> params) {
        HeartbeatInfo heartbeatInfo = null;
        String action = "ps/report_heartbeat";
        String url = assembleUrl(action);
        // Same order as psRegister: the defaults are merged into the body map, the request is
        // POSTed, then the reply is parsed; a parser exception leaves heartbeatInfo null.
        params.putAll(getDefaultParmHashMap());
        String xml = HttpHandler.httpPostString(url, null, params);
        try {
            heartbeatInfo = PsLogParser.reportHeartbeat(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return heartbeatInfo;
    }

    /**
     * 上报用户行为
     *
     * @param params 参数
     * @return 上报结果
     */
    @Override
    public StatusInfo reportBehavior(HashMap<String, String> params) {
        StatusInfo statusInfo = null;
        String action = "ps/report_behavior";
        String url = assembleUrl(action);
        params.putAll(getDefaultParmHashMap());
        String xml = HttpHandler.httpPostString(url, null, params);
        try {
            statusInfo = PsLogParser.reportBehavior(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusInfo;
    }

    @Override
    public StatusInfo reportBatchBehavior(HashMap<String, String> params) {
        StatusInfo statusInfo = null;
        String action = "ps/report_batch_behavior";
        String url = assembleUrl(action);
        params.putAll(getDefaultParmHashMap());
        String xml = HttpHandler.httpPostString(url, null, params);
        try {
            // The batch reply is parsed with the same reportBehavior parser as a single report, so
            // both return a StatusInfo.
            statusInfo = PsLogParser.reportBehavior(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusInfo;
    }

    /**
     * 上报APP使用情况
     *
     * @param params 参数
     * @return 上报结果
     */
    @Override
    public StatusInfo reportApp(HashMap<String, String> params) {
        StatusInfo statusInfo = null;
        String action = "ps/report_app";
        String url = assembleUrl(action);
        params.putAll(getDefaultParmHashMap());
        String xml = HttpHandler.httpPostString(url, null, params);
        try {
            // The app report also reuses the reportBehavior parser for its StatusInfo.
            statusInfo = PsLogParser.reportBehavior(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusInfo;
    }

    /**
     * 获取日志策略
     *
     * @param params 参数
     * @return 策略结果
     */
    @Override
    public StrategyInfo getStrategy(HashMap<String, String> params) {
        StrategyInfo strategyInfo = null;
        String action = "log/get_strategy";
        // GET path: the caller's pairs and the HiSDKInfo defaults go into the query, and the
        // caller's map is left unmodified.
        String url = assembleUrl(action, params);
        String xml = HttpHandler.httpGetString(url, null);
        try {
            strategyInfo = PsLogParser.getStrategy(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strategyInfo;
    }

    /**
     * 上报终端信息
     * 输入参数：HashMap<String,String>
     * 输出参数：ReportLogInfo
     *
     * @param params 参数
     * @return 终端信息
     */
    @Override
    public ReportLogInfo reportTerminal(HashMap<String, String> params) {
        ReportLogInfo reportTerminalInfo = null;
        String action = "log/report_terminal";
        String url = assembleUrl(action);
        // As with the other POSTs, the defaults are merged into the caller's map; the reply goes
        // to the reportTerminal parser, and the result is null if parsing throws.
        params.putAll(getDefaultParmHashMap());
        String xml = HttpHandler.httpPostString(url, null, params);
        try {
            reportTerminalInfo = PsLogParser.reportTerminal(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportTerminalInfo;
    }

    /**
     * 获取上报日志模板列表
     * 输入参数：HashMap<String,String>
     * 输出参数：AppStrategyInfoList 上报日志模板列表
     *
     * @param params 参数
     * @return 上报日志模板列表
     */
    @Override
    public AppStrategyInfoList getAppStrategyInfoList(HashMap<String, String> params) {
        AppStrategyInfoList appStrategyInfoList = null;
        String action = "log/get_strategy_all";
        // Built the same way as in getStrategy; the reply is parsed into a list by
        // PsLogParser.getAppStrategy.
        String url = assembleUrl(action, params);
        String xml = HttpHandler.httpGetString(url, null);
        try {
            appStrategyInfoList = PsLogParser.getAppStrategy(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appStrategyInfoList;
    }

}
