/*
 * Offers one static entry point per cloud service. Each method takes the SDK info and, when it is
 * non-null, returns what that service class's static getService builds from it. A null SDK info
 * returns null without calling getService, so callers must check the result before use. The
 * factory keeps no state of its own, so any caching or sharing of instances depends on each
 * service's getService.
 */
package com.zalmevik.hitv.hicloud.factory;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.service.AdEngineService;
import com.zalmevik.hitv.hicloud.service.AppStoreService;
import com.zalmevik.hitv.hicloud.service.ChcaService;
import com.zalmevik.hitv.hicloud.service.HiCloudAccountService;
import com.zalmevik.hitv.hicloud.service.HiCloudPsLogService;
import com.zalmevik.hitv.hicloud.service.HiCloudSNSService;
import com.zalmevik.hitv.hicloud.service.HiCloudStorageService;
import com.zalmevik.hitv.hicloud.service.LauncherService;
import com.zalmevik.hitv.hicloud.service.OAuthService;
import com.zalmevik.hitv.hicloud.service.RechargeService;
import com.zalmevik.hitv.hicloud.service.SsService;
import com.zalmevik.hitv.hicloud.service.UpgradeService;

public class HiCloudServiceFactory {

	/**
	 * For example, getAppStoreService(null) returns null, while getAppStoreService(info) returns
	 * AppStoreService.getService(info).
	 */
	public static AppStoreService getAppStoreService(HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : AppStoreService.getService(sdkInfo);
	}

	public static HiCloudPsLogService getHiCloudPsLogService(HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : HiCloudPsLogService
				.getService(sdkInfo);
	}


	public static HiCloudSNSService getHiCloudSNSService(HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : HiCloudSNSService
				.getService(sdkInfo);
	}


	/**
	 * The method name is shorter than the class name, but it returns an HiCloudStorageService.
	 */
	public static HiCloudStorageService getCloudStorageService(
			HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : HiCloudStorageService
				.getService(sdkInfo);
	}
	
	/**
	 * Follows the same rule: null in, null out, otherwise getService decides the instance.
	 */
	public static ChcaService getChcaService(
			HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : ChcaService
				.getService(sdkInfo);
	}

	public static SsService getSsService(
			HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : SsService
				.getService(sdkInfo);
	}
	
	public static LauncherService getLauncherService(
			HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : LauncherService
				.getService(sdkInfo);
	}
	
	public static AdEngineService getAdEngineService(
			HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : AdEngineService
				.getService(sdkInfo);
	}

	/**
	 * The SDK info passes unchanged to getService. The factory adds no checks beyond the null
	 * test.
	 */
	public static UpgradeService getUpgradeService(HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : UpgradeService
				.getService(sdkInfo);
	}
	
	public static HiCloudAccountService getHiCloudAccountService(HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : HiCloudAccountService
				.getService(sdkInfo);		
	}
	/**
	 * As with every getter here, a non-null argument goes straight to getService.
	 */
	public static RechargeService getRechargeService(HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : RechargeService
				.getService(sdkInfo);		
	}
	
	/**
	 * Uses the same null rule as the other getters.
	 */
	public static OAuthService getOAuthService(HiSDKInfo sdkInfo) {
		return (sdkInfo == null) ? null : OAuthService.getService(sdkInfo);
	}
	
}
