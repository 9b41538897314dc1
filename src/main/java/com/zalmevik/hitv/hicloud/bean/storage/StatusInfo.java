/*
 * Adds no fields; PsLogParser.reportBehavior fills BaseInfo's status and ErrorInfo, and the
 * logging service's behaviour and app reports return it.
 */
package com.zalmevik.hitv.hicloud.bean.storage;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;

import java.io.Serializable;

/**
 * The status and error of a report's reply.
 */
public class StatusInfo extends BaseInfo implements Serializable {
	private static final long serialVersionUID = 2875412203498813574L;
}
