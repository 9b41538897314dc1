/*
 * Plain holder of space figures, set and read through getters and setters; nothing here checks
 * that memTotal equals memUsed plus memFree.
 */
package com.zalmevik.hitv.hicloud.bean.storage;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable cloud space usage: total, used and free bytes, and the bytes used per file type.
 */
public class DiskUsageInfo implements Serializable {

	private static final long serialVersionUID = 4817392015562839201L;

	private long memTotal;
	private long memUsed;
	private long memFree;
	/**
	 * Null until filled, and reached only through getMemoryInfos; each entry is a MemoryInfo for
	 * one file type.
	 */
	private List<MemoryInfo> memoryInfos;

	public void setMemTotal(long memTotal) {
		this.memTotal = memTotal;
	}
	public long getMemTotal() {
		return memTotal;
	}

	public void setMemUsed(long memUsed) {
		this.memUsed = memUsed;
	}
	public long getMemUsed() {
		return memUsed;
	}

	public void setMemFree(long memFree) {
		this.memFree = memFree;
	}
	public long getMemFree() {
		return memFree;
	}

	public List<MemoryInfo> getMemoryInfos() {
		return memoryInfos;
	}
}
