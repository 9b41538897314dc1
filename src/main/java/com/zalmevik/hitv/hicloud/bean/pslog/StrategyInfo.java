/*
 * Adds no fields, so its status and ErrorInfo are BaseInfo's, filled by PsLogParser.getStrategy.
 */
package com.zalmevik.hitv.hicloud.bean.pslog;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;

import java.io.Serializable;

/**
 * The reply to a log strategy request: its status and error.
 */
public class StrategyInfo extends BaseInfo implements Serializable {
	private static final long serialVersionUID = -1937586205416694830L;
}
