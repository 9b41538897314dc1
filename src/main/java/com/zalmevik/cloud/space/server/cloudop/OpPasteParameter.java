package com.zalmevik.cloud.space.server.cloudop;

import com.zalmevik.cloud.space.server.domain.CloudFile;

/**
 * A plain holder with public mutable fields, read once when an OpPaste is constructed.
 */
public class OpPasteParameter {
	public int op;
	public String srcId;
	public String destId;
	public CloudFile file;
	/**
	 * 
	 * @param op: int, operation code passed to requestOperateCloudContent (1 = copy)
	 * @param file: CloudFile
	 * @param srcId: String
	 * @param destId: String
	 */
	public OpPasteParameter(int op,CloudFile file, String srcId, String destId) {
		this.op = op;
		this.file = file;
		this.srcId = srcId;
		this.destId = destId;
	}
	

}
