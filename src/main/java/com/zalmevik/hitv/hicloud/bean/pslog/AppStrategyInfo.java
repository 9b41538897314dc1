/*
 * Serializable pair of strings, a log id and a log control value. The accessor names (getLogId,
 * getLogControl) differ in case from the fields logid and logcontrol.
 */
package com.zalmevik.hitv.hicloud.bean.pslog;

import java.io.Serializable;

public class AppStrategyInfo implements Serializable {
	private static final long serialVersionUID = 1156217153638799528L;

	private String logid;
	private String logcontrol;

	public String getLogId() {
		return logid;
	}

	public void setLogId(String logId) {
		this.logid = logId;
	}

	public String getLogControl() {
		return logcontrol;
	}

	public void setLogControl(String logControl) {
		this.logcontrol = logControl;
	}
	
}
