/*
 * Extends BaseInfo with a result code, log version, duration, file size, total switch and a list
 * of AppStrategyInfo entries. Duration and file size are kept as text, so callers must parse them
 * before doing arithmetic.
 */
package com.zalmevik.hitv.hicloud.bean.pslog;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;

import java.io.Serializable;
import java.util.List;

public class AppStrategyInfoList extends BaseInfo implements Serializable {
	private static final long serialVersionUID = 3646995369478537788L;

	private String resultCode;
	private String logVersion;
	private String duration;
	private String fileSize;
	private String totalSwitch;

	/**
	 * Starts as null, not as an empty list, until setAppStrategyList runs, so code that iterates
	 * it must check for null first. The setter keeps the passed list itself, so later changes to
	 * that list show through this object.
	 */
	private List<AppStrategyInfo> appStrategyList;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getLogVersion() {
		return logVersion;
	}

	public void setLogVersion(String logVersion) {
		this.logVersion = logVersion;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getTotalSwitch() {
		return totalSwitch;
	}

	public void setTotalSwitch(String totalSwitch) {
		this.totalSwitch = totalSwitch;
	}

	public List<AppStrategyInfo> getAppStrategyList() {
		return appStrategyList;
	}

	public void setAppStrategyList(List<AppStrategyInfo> appStrategyList) {
		this.appStrategyList = appStrategyList;
	}

}
