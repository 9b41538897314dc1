/*
 * Carries no fields of its own: status and ErrorInfo come from BaseInfo, filled by
 * PsLogParser.reportTerminal.
 */
package com.zalmevik.hitv.hicloud.bean.pslog;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;

import java.io.Serializable;

/**
 * The reply to a terminal report: its status and error.
 */
public class ReportLogInfo extends BaseInfo implements Serializable {
	private static final long serialVersionUID = 5523490172561139045L;
}
