/*
 * Extends BaseInfo with one content string. It is written through setRechargeCotnet, read through
 * getRechargeContent, and stays null until set.
 */
package com.zalmevik.hitv.hicloud.bean.recharge;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;

import java.io.Serializable;

public class RechargeResult extends BaseInfo implements Serializable{
	private static final long serialVersionUID = 5430664354186692398L;
	private String rechargeContent;
	public String getRechargeContent() {
		return rechargeContent;
	}
	public void setRechargeCotnet(String content) {
		this.rechargeContent = content;
	}
	
	
}
