/*
 * Wraps the cloud payment endpoints: each call builds a parameter map, adds the SDK's access token
 * and system parameters, sends an HTTP GET or POST, and hands the JSON reply to RechargeParser.
 * One shared instance is kept. Each later getInstance call refreshes it with the caller's
 * HiSDKInfo, so every request uses the token and settings from the most recent call.
 */
package com.zalmevik.hitv.hicloud.service.impl;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.bean.recharge.PayResult;
import com.zalmevik.hitv.hicloud.bean.recharge.PaymentInfo;
import com.zalmevik.hitv.hicloud.bean.recharge.RechargeResult;
import com.zalmevik.hitv.hicloud.http.HttpHandler;
import com.zalmevik.hitv.hicloud.parser.RechargeParser;
import com.zalmevik.hitv.hicloud.service.RechargeService;

import java.io.IOException;
import java.util.HashMap;

public class RechargeServiceImpl extends RechargeService {
	
	/**
	 * The single shared instance, created lazily by getInstance and reused for every later call.
	 */
	private static RechargeService service;
	
	protected RechargeServiceImpl(HiSDKInfo hicloudSdkInfo) {		
		super(hicloudSdkInfo);
	}
	
	/**
	 * The first call builds the instance from the given info. Each later call reuses it and
	 * refreshes it with the new info instead.
	 */
	public static RechargeService getInstance(HiSDKInfo hicloudSdkInfo) {
		if (service == null) {
			synchronized (HiCloudAccountServiceImpl.class) {
				if (service == null) {
					service = new RechargeServiceImpl(hicloudSdkInfo);
				}
			}
		} else {
			// The refresh happens only on calls after the first, because the constructor has
			// already taken the first call's info.
			service.refresh(hicloudSdkInfo);
		}
		return service;
	}

	@Override
	public PaymentInfo getRechargeConfig() {
		HashMap<String, String> params = new HashMap<String, String>();
		String accessToken = getHiSDKInfo().getToken();
		params.put("accessToken", accessToken);
		setSystemParameters(params);
		String paymentInfoUrl = "pay/get_recharge_properties";
		// This overload puts every map entry into the query string of the GET request.
		String url = assembleUrl(paymentInfoUrl, params);		
		String retJsonString = HttpHandler.httpGetString(url, "UTF-8");		
		PaymentInfo result = null;
		try {
			// If parsing fails, the exception is printed and null is returned, so callers must
			// handle a null result.
			result = RechargeParser.parserPaymentInfo(retJsonString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public RechargeResult rechargeByChinaTvPay(HashMap<String, String> params) {
		// A token the caller supplies is kept. The caller's own map is changed in place, so
		// afterwards it also holds the token, payChannel and the system parameters.
		if (params.get("accessToken") == null) {
			String accessToken = getHiSDKInfo().getToken();
			params.put("accessToken", accessToken);
		}
		// This always overwrites any payChannel the caller set. The Alipay path uses "3" instead.
		params.put("payChannel", "2");
		setSystemParameters(params);
		String rechargeUrl = "pay/recharge";
		// The URL is built without the map, because the parameters travel in the POST body.
		String url = assembleUrl(rechargeUrl, true);		
		String retJsonString = HttpHandler.httpPostString(url, "UTF-8", params);
		RechargeResult result = null;
		try {
			result = RechargeParser.parserRechargeResult(retJsonString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public RechargeResult rechargeByAliPay(HashMap<String, String> params) {
		if (params.get("accessToken") == null) {
			String accessToken = getHiSDKInfo().getToken();
			params.put("accessToken", accessToken);
		}
		params.put("payChannel", "3");
		setSystemParameters(params);
		String rechargeUrl = "pay/recharge";
		String url = assembleUrl(rechargeUrl, true);		
		// Same request as the China TV pay path, except for payChannel and the extra true flag
		// passed to the POST.
		String retJsonString = HttpHandler.httpPostString(url, "UTF-8", params, true);		
		RechargeResult result = null;
		try {
			result = RechargeParser.parserRechargeResult(retJsonString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public RechargeResult getAliPayChannelUrl() {
		HashMap<String, String> params = new HashMap<String, String>();
		String accessToken = getHiSDKInfo().getToken();
		params.put("accessToken", accessToken);
		setSystemParameters(params);
		String preUrl = "pay/get_alipay_channelurl";
		String apiUrl = assembleUrl(preUrl, params);		
		String retJsonString = HttpHandler.httpGetString(apiUrl, "UTF-8", true);
		RechargeResult result = null;
		try {
			result = RechargeParser.parseAliPayChannelUrl(retJsonString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public PayResult appInnerPay(HashMap<String, String> params) {
		// Unlike the two recharge calls, no payChannel is added, so any value the caller put there
		// is sent unchanged.
		if (params.get("accessToken") == null) {
			String accessToken = getHiSDKInfo().getToken();
			params.put("accessToken", accessToken);
		}
		setSystemParameters(params);
		String rechargeUrl = "pay/appinnerpay";
		String url = assembleUrl(rechargeUrl, true);		
		String retJsonString = HttpHandler.httpPostString(url, "UTF-8", params);
		PayResult result = null;
		try {
			result = RechargeParser.parseAppInnerPay(retJsonString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
