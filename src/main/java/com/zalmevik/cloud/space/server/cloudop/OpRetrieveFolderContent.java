/*
 * Lists one cloud folder through the controller's file-list request and delivers the result as a
 * CloudFolderContent. execute hands folderPath and an inner browser monitor to the controller.
 * Once the monitor sees status 2 it signals SUCCESS or FAIL via notifyResult. handleSuccess then
 * converts the monitor's node list, and handleFail inspects its error code, creating a missing
 * folder and listing again. Every listener call is guarded, so with a null listener results are
 * dropped.
 */
package com.zalmevik.cloud.space.server.cloudop;

import android.util.Log;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.SimpleCloudFile;
import com.zalmevik.cloud.space.server.SimpleCloudFolderContent;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.cloud.space.server.domain.CloudFile;
import com.zalmevik.cloud.space.server.domain.CloudFolderContent;

import java.util.Iterator;
import java.util.List;

public class OpRetrieveFolderContent extends CloudOp{
	private static final String TAG = "Cloud";
	private String folderPath;
	private String folderType;
	private RetrieveFolderContentOpListener listener;
	private FileDirBrowserMonitor browserMonitor;
	public OpRetrieveFolderContent(String folderId, String folderType, RetrieveFolderContentOpListener listener){
		this.listener = listener;
		this.folderPath = folderId;
		this.folderType = folderType;
		// The same monitor serves the retry that follows folder creation.
		this.browserMonitor = new FileDirBrowserMonitor(Controller.instance());
	}
	@Override
	public void execute() {
		String msg = "requestGetFileList: currentFolder is " + folderPath;
		Log.d(TAG, msg);
		
		Controller.instance().requestGetFileList(folderPath, browserMonitor);
	}
	@Override
	protected void handleSuccess() {
		Log.d(TAG, nodeListToString(browserMonitor.getNodeList()));
		CloudFolderContent content = convertNodeListToFolderContent(browserMonitor.getNodeList());
		// The content is built even when listener is null; only its delivery is skipped.
		if(listener!=null)
			listener.onFolderContentSuccess(folderPath, content);		
	}
	
	/**
	 * Produces a count line plus one block per node; a null list yields "Node count is  0" with no
	 * blocks.
	 */
	private String nodeListToString(List<PCSCommonFileInfo> list) {
		StringBuffer info = new StringBuffer();
		info.append("NodeList Info: ");
		if ( null == list ) {
			info.append("Node count is "+" 0");
		} else {
			info.append("Node count is "+list.size());
			Iterator<PCSCommonFileInfo> it = list.iterator();
			while (it.hasNext()) {
				PCSCommonFileInfo node = it.next();
				info.append("\n").append(toString(node));
			}
		}
		return info.toString();		
	}
	/**
	 * An overload taking a node, not an override of Object.toString.
	 */
	private Object toString(PCSCommonFileInfo node) {
		String info = "Node info: \n";
		info = info + "isDir: "+node.isDir+"\n";
		info = info + "path: "+node.path+"\n";
		info = info + "size : "+node.size+"\n";
		info = info + "cTime  : "+node.cTime+"\n";
		return info;
	}
	@Override
	protected void handleFail() {
		Log.e(TAG, "Get Folder Content failed");
		String errorCode = browserMonitor.getErrorCode();
		// 31066: the folder does not exist yet, so create it and retry
		if(errorCode != null && Integer.parseInt(errorCode) == Util.Error_File_Not_Exist){
			// For "/r/Music/Live" the parent is "/r/Music" and the folder created is "Live".
			SimpleCloudFile folder = new SimpleCloudFile(folderPath.substring(0,folderPath.lastIndexOf("/")),folderType,CloudFile.OBJECT_TYPE_FOLDER,0,0);
			new OpMkDir(folder, folderPath.substring(folderPath.lastIndexOf("/") + 1), new MkDirOpListener() {
					@Override
					public void onMkDirSuccess(CloudFile file) {
						// Re-running execute on this op sends the listing request again, so a
						// successful creation ends in the normal success path.
						execute();
					}

					@Override
					public void onMkDirFail(int errno) {
						if(listener!=null)
							listener.onFolderContentFail(folderPath, errno);
					}
				}).execute();
		}else{
			if(listener!=null)
				listener.onFolderContentFail(folderPath, errorCode == null ? -1 : Integer.parseInt(errorCode));
		}
	}
	/**
	 * In the root only the fixed root folders are returned, whatever else the server lists. In any
	 * other folder each node maps to one entry, a folder or file by isDir, tagged with this op's
	 * folderType.
	 */
	private CloudFolderContent convertNodeListToFolderContent(
			List<PCSCommonFileInfo> nodeList) {
		SimpleCloudFolderContent cloudFolder = new SimpleCloudFolderContent();
		if(isCurrentInRoot()) {
			for(int i=0;i<Util.ROOT_FOLDER_TYPES.length;i++){
				String folderPath = HiCloud.mbRootPath+Util.ROOT_FOLDERS[i];
				// Removes the final character of root path plus entry, e.g. "/r/" and "Music/"
				// give "/r/Music".
				folderPath = folderPath.substring(0, folderPath.length() - 1);
				SimpleCloudFile subFolder = new SimpleCloudFile(folderPath,Util.ROOT_FOLDER_TYPES[i],CloudFile.OBJECT_TYPE_FOLDER,0,0);
				cloudFolder.addContent(subFolder);
				// Each fixed folder is checked against the listing and created if absent, after it
				// has been added to the content.
				createIfNotExists(subFolder,nodeList);
			}
		}else{
			Iterator<PCSCommonFileInfo> it = nodeList.iterator();
			while (it.hasNext()) {
				PCSCommonFileInfo node = it.next();
				SimpleCloudFile subFolder = new SimpleCloudFile(node.path,folderType,node.isDir ? CloudFile.OBJECT_TYPE_FOLDER: CloudFile.OBJECT_TYPE_FILE,node.size,node.cTime);
				cloudFolder.addContent(subFolder);
			}
		}
		return cloudFolder;
	}
	
	/**
	 * Linear scan comparing whole paths ignoring case; returns at the first match and creates the
	 * folder only if none matches.
	 */
	private void createIfNotExists(SimpleCloudFile subFolder,List<PCSCommonFileInfo> nodeList){
		Iterator<PCSCommonFileInfo> it = nodeList.iterator();
		while (it.hasNext()) {
			PCSCommonFileInfo node = it.next();
			if(node.path.equalsIgnoreCase(subFolder.getFullPath())){
				return ;
			}
		}
		createCloudFile(subFolder);
	}
	private void createCloudFile(SimpleCloudFile subFolder) {
		// Always creates under the root path with the size parsed from getSize; the empty listener
		// makes this fire-and-forget, so failures go unreported.
		SimpleCloudFile cloudFile = new SimpleCloudFile(HiCloud.mbRootPath, subFolder.getFileType(),CloudFile.OBJECT_TYPE_FOLDER,Long.parseLong(subFolder.getSize()),0);
		new OpMkDir(cloudFile, subFolder.getName(), new MkDirOpListener() {
			@Override
			public void onMkDirSuccess(CloudFile file) {
			}

			@Override
			public void onMkDirFail(int errno) {
			}
		}).execute();
	}
	private final class FileDirBrowserMonitor extends Controller.MonitorCommandFileDirBrowser {
		public FileDirBrowserMonitor(Controller mController) {
			// Needed because MonitorCommandFileDirBrowser is an inner class of Controller and must
			// be bound to a Controller instance.
			mController.super();
		}
		@Override
		public void onStatusChanged(int id, int status){
			Log.d(TAG, "onStatusChanged,id==" + id);
			// Status values other than 2 only produce the log line above.
			if (status == 2) {
				if (isSuccess()) {
					OpRetrieveFolderContent.this.notifyResult(SUCCESS);
				} else {
					OpRetrieveFolderContent.this.notifyResult(FAIL);
				}
			}
		}
	}
	private boolean isCurrentInRoot() {
		// Exact string equality, so case or trailing-slash differences count as not root.
		return HiCloud.mbRootPath.equals(folderPath);
	}
}
