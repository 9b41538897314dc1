/*
 * Extends BaseInfo with a maximum and a minimum amount as ints and a plan content string, read and
 * written through getPlanContent and setPlanContent. The setters accept any pair of values, so a
 * caller that needs minAmount at or below maxAmount must ensure this itself.
 */
package com.zalmevik.hitv.hicloud.bean.recharge;

import com.zalmevik.hitv.hicloud.bean.global.BaseInfo;

import java.io.Serializable;

/**
 * @ClassName: PaymentInfo
 * @Description: 支出信息记录
 */
public class PaymentInfo extends BaseInfo implements Serializable{
	private static final long serialVersionUID = 5575040840046854824L;
	private int maxAmount;
	private int minAmount;
	private String presentPlanContent;
	
	public int getMaxAmount() {
		return maxAmount;
	}
	public void setMaxAmount(int maxamount) {
		this.maxAmount = maxamount;
	}
	public int getMinAmount() {
		return minAmount;
	}
	public void setMinAmount(int minamount) {
		this.minAmount = minamount;
	}
	public String getPlanContent() {
		return presentPlanContent;
	}
	public void setPlanContent(String content) {
		this.presentPlanContent = content;
	}
	
	
}
