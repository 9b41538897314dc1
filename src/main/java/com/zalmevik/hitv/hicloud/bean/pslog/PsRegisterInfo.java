/*
 * Declares no fields of its own, so a registration reply holds just the status, error and
 * signature it inherits from BaseInfo.
 */
package com.zalmevik.hitv.hicloud.bean.pslog;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;

import java.io.Serializable;

/**
 * The reply to a terminal's registration with the logging server: its status and error.
 */
public class PsRegisterInfo extends BaseInfo implements Serializable {
	private static final long serialVersionUID = 4180623170934815827L;
}
