/*
 * Carries one charge record as a serializable bean: transaction sequence, subscriber id, service
 * number, MAC, time, amount, type, status, error code, operation type and recharge channel. It has
 * no logic beyond getters and setters, so every field keeps its Java default (0, 0.0 or null)
 * until it is set.
 */
package com.zalmevik.hitv.hicloud.bean.account;

import java.io.Serializable;

public class ChargeInfo implements Serializable{
	private static final long serialVersionUID = -1919132728395891429L;
	private String transSeq;
	private int subscriberId;
	private String serviceNumber;
	private String mac;
	/**
	 * Held as a long. Nothing in this class fixes the time unit, so writers and readers must agree
	 * on one.
	 */
	private long chargeTime;
	/**
	 * A double is binary floating point, so an amount such as 0.1 is not stored exactly, and a sum
	 * of many amounts can differ from the decimal total by a tiny fraction.
	 */
	private double amount;
	private int type;
	private int status;
	private String errorcode;
	private int opType;
	private int rechargeChannel;
	
	public int getRechargeChannel() {
		return rechargeChannel;
	}

	public void setRechargeChannel(int rechargeChannel) {
		this.rechargeChannel = rechargeChannel;
	}

	public String getTransSeq() {
		return transSeq;
	}

	public void setTransSeq(String transSeq) {
		this.transSeq = transSeq;
	}

	public int getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(int subscriberId) {
		this.subscriberId = subscriberId;
	}

	public String getServiceNumber() {
		return serviceNumber;
	}

	public void setServiceNumber(String serviceNumber) {
		this.serviceNumber = serviceNumber;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public long getChargeTime() {
		return chargeTime;
	}

	public void setChargeTime(long chargeTime) {
		this.chargeTime = chargeTime;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}
}
