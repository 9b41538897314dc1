package com.zalmevik.hitv.hicloud.bean.storage;

import java.io.Serializable;
import java.util.List;

/**
 * Cloud space use in bytes: total, used and free, and the use per file type.
 */
public class DiskUsageInfo implements Serializable {
	private static final long serialVersionUID = -8105391370402768015L;

	private long memTotal;
	private long memUsed;
	private long memFree;
	private List<MemoryInfo> memoryInfos;

	public long getMemTotal() {
		return memTotal;
	}

	public void setMemTotal(long memTotal) {
		this.memTotal = memTotal;
	}

	public long getMemUsed() {
		return memUsed;
	}

	public void setMemUsed(long memUsed) {
		this.memUsed = memUsed;
	}

	public long getMemFree() {
		return memFree;
	}

	public void setMemFree(long memFree) {
		this.memFree = memFree;
	}

	/** Null until setMemoryInfos is called. */
	public List<MemoryInfo> getMemoryInfos() {
		return memoryInfos;
	}

	public void setMemoryInfos(List<MemoryInfo> memoryInfos) {
		this.memoryInfos = memoryInfos;
	}
}
