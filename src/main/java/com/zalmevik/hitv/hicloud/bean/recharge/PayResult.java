/*
 * Extends BaseInfo with a content string and an int value. The accessors drop the "pay" prefix:
 * getContent returns payContent and getSendToTp returns paySendToTp, which start as null and 0.
 */
package com.zalmevik.hitv.hicloud.bean.recharge;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;

import java.io.Serializable;

public class PayResult extends BaseInfo implements Serializable{
	private static final long serialVersionUID = -1020428820953232903L;
	private String payContent;
	private int paySendToTp;
	
	public String getContent() {
		return payContent;
	}
	public void setContent(String content) {
		this.payContent = content;
	}
	public int getSendToTp() {
		return paySendToTp;
	}
	public void setSendToTp(int sendToTp) {
		this.paySendToTp = sendToTp;
	}
	
}
