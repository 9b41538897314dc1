/*
 * Asks the cloud service whether device firmware or installed apps have newer versions. Each check
 * fills a parameter map with the caller's token plus fixed protocol fields and sends it to its own
 * endpoint: device checks go by POST, app checks by GET with a query string. The reply is parsed
 * by UpgradeParser. URLs are built by local overrides of assembleUrl, which use the SDK info's
 * domain name or a built-in fallback host.
 */
package com.zalmevik.hitv.hicloud.service.impl;

import android.text.TextUtils;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.bean.upgrade.AppUpgradeReply;
import com.zalmevik.hitv.hicloud.bean.upgrade.DevUpgradeReply;
import com.zalmevik.hitv.hicloud.http.HttpHandler;
import com.zalmevik.hitv.hicloud.parser.UpgradeParser;
import com.zalmevik.hitv.hicloud.service.UpgradeService;
import com.zalmevik.hitv.hicloud.util.SDKUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UpgradeServiceImpl extends UpgradeService {
	
	/**
	 * Lazily created shared instance returned by every getInstance call.
	 */
	private static UpgradeService service;

	protected UpgradeServiceImpl(HiSDKInfo hicloudSdkInfo) {
		super(hicloudSdkInfo);
	}	
	
	public static UpgradeService getInstance(HiSDKInfo hicloudSdkInfo) {
		if (service == null) {
			synchronized (UpgradeServiceImpl.class) {
				if (service == null) {
					service = new UpgradeServiceImpl(hicloudSdkInfo);
				}
			}
		} else {
			service.refresh(hicloudSdkInfo);
		}
		// This runs on every call, including the first, so the instance always holds the caller's
		// latest HiSDKInfo.
		service.setHiSDKInfo(hicloudSdkInfo);
		return service;
	}

	@Override
	public DevUpgradeReply checkDevUpgrade(String accessToken,
			String currentVersion, String dvcRsv) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("accessToken", accessToken);
		params.put("currentVersion", currentVersion);
		params.put("dvcRsv", dvcRsv);
		// A null token is allowed here, because the map overload fills it in from the SDK info.
		return checkDevUpgrade(params);
	}

	@Override
	public DevUpgradeReply checkDevUpgrade(HashMap<String, String> params) {
		if (params.get("accessToken") == null) {
			String accessToken = getHiSDKInfo().getToken();
			params.put("accessToken", accessToken);
		}
		// These fixed protocol fields always overwrite any caller values under the same keys.
		params.put("msgVersion", "513");
		params.put("msgType", "256");
		params.put("msgId", "66");
		params.put("version", "1.0");
		// The timestamp is in whole seconds: 1700000000123 ms becomes "1700000000".
		params.put("timeStamp", (System.currentTimeMillis() / 1000)
				+ "");
		params.put("format", "0");
		String lan = getHiSDKInfo().getLanguageId();
		params.put("languageId", lan);
		String actionName = "upgrade/check_version";
		/* 检查开发版本从服务器获取升级信息 */
		String url = assembleUrl(actionName); 
		
		String retJsonString = HttpHandler.httpPostString(url,
				"UTF-8", params);		
		DevUpgradeReply result = null;
		try {
			result = UpgradeParser.parseDevUpgrade(retJsonString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public AppUpgradeReply checkAppUpgrade(String token, String appPkList) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("appPkList", appPkList);
		return checkAppUpgrade(params);
	}

	@Override
	public AppUpgradeReply checkAppUpgrade(HashMap<String, String> params) {
		// This endpoint expects the key "token", not "accessToken", so a caller who sets
		// "accessToken" still gets the SDK token filled in.
		if (params.get("token") == null) {
			String accessToken = getHiSDKInfo().getToken();
			params.put("token", accessToken);
		}
		
		// The fixed client description below overwrites any caller values under the same keys.
		params.put("action", "upgrade_app");
		params.put("language_id", getHiSDKInfo().getLanguageId());
		params.put("tm_zone", "8");
		params.put("os_version", "2.3");
		params.put("os_type", "1");
		params.put("tv_mode", "HiPad");
		params.put("cmd", "get_data");
		
		String actionName = "cgi-bin/appstore_index.fcgi";
		
		/* 检查APP版本升级，从服务器获取升级信息 */
		String apiUrl = assembleUrl(actionName, params);
		String retJsonString = HttpHandler.httpGetString(apiUrl,
				"UTF-8");		
		AppUpgradeReply result = null;
		try {
			result = UpgradeParser.parseAppUpgrade(retJsonString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void init() {
		super.init();
	}
	
	@Override
	protected String assembleUrl(String module) {
		// An empty module yields an empty URL rather than a bare host.
		if (TextUtils.isEmpty(module))
			return "";
		
		StringBuilder sb = new StringBuilder("https://");
		String domainName = getHiSDKInfo().getDomainName();
		if (!TextUtils.isEmpty(domainName)) {
			sb.append(domainName);
		} else {
			// Fallback host used when the SDK info has no domain name.
			sb.append("api.tvcloud.example:8080");
		}
		sb.append("/").append(module);
		return sb.toString();
	}

	@Override
	protected String assembleUrl(String module, Map<String, String> params) {
		if (TextUtils.isEmpty(module))
			return "";
		
		StringBuilder sb = new StringBuilder("https://");
		String domainName = getHiSDKInfo().getDomainName();
		if (!TextUtils.isEmpty(domainName)) {
			sb.append(domainName);
		} else {
			sb.append("api.tvcloud.example:8080");
		}
		sb.append("/").append(module).append("?");
		
		for(String key : params.keySet()) {			
			String value = params.get(key);					
			sb.append(key).append("=").
			append(SDKUtil.toUTF_8(value)).append("&");
		}
		return sb.toString();
	}

}
