/*
 * Has no fields of its own: a heartbeat reply carries only the status, error and signature from
 * BaseInfo.
 */
package com.zalmevik.hitv.hicloud.bean.pslog;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;

import java.io.Serializable;

/**
 * The reply to a heartbeat: its status and error.
 */
public class HeartbeatInfo extends BaseInfo implements Serializable {
	private static final long serialVersionUID = -7394120468137027156L;
}
