/*
 * Plain holder for one offered device update, with getters and setters only and no checks;
 * DevUpgradeReply carries it as devUpdateInfo.
 */
package com.zalmevik.hitv.hicloud.bean.upgrade;

import java.io.Serializable;
import java.util.List;

/**
 * A device update: its version, whether it is offered (updateFlag), its type, description, area
 * and files.
 */
public class DevUpdateInfo implements Serializable {
	private static final long serialVersionUID = 1832279406510963418L;

	private String version;
	/**
	 * 0 when unset; like updateType it is a raw int with no meaning assigned here.
	 */
	private int updateFlag;
	private int updateType;
	private String desc;
	/**
	 * Kept apart from areaName; nothing links or checks the pair.
	 */
	private String areaID;
	private String areaName;
	/**
	 * Null until set; setFileList stores the same list reference, so later changes to that list
	 * show through getFileList.
	 */
	private List<FileInfo> fileList;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(int updateFlag) {
		this.updateFlag = updateFlag;
	}

	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAreaID() {
		return areaID;
	}

	public void setAreaID(String areaID) {
		this.areaID = areaID;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public List<FileInfo> getFileList() {
		return fileList;
	}

	public void setFileList(List<FileInfo> fileList) {
		this.fileList = fileList;
	}
}
