/*
 * Runs the backup's cloud file work: uploads, downloads, deletes, folder creation and listings,
 * each sent through the shared Controller with a monitor object. On status 2, a successful monitor
 * posts itself to handler, which on its looper thread clears the host's pending records or sets
 * backupCloudRootPath. Callers needing a result block: getBackupRoot, getBackupDirInfo and
 * getCloudDirInfo wait on lock, and downloadFile waits on its monitor, until the handler notifies
 * or a flag ends the wait. Local paths map to cloud paths by their part from "/backup" on.
 */
package com.zalmevik.cloud.backup;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.controller.Controller;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFSAgent {
	
	private static final String TAG = "CloudFSAgent";
	/**
	 * Also what getPathForCloud returns for a path with no "/backup" part, so callers compare
	 * against it to spot a path that cannot be mapped.
	 */
	public static final String CLOUD_ROOT = "/apps/海信手机云";
	public static final String BACKUP_CLOUD_ROOT = CLOUD_ROOT + "/backup";

	private BackupFilesManager host;
	private Controller ctl;
	/**
	 * Guards backupCloudRootPath and listing results; the handler notifies on it to wake
	 * getBackupRoot, getBackupDirInfo and getCloudDirInfo.
	 */
	private Object lock;
	/**
	 * Null until a root listing finds an entry under BACKUP_CLOUD_ROOT or the root's mkdir
	 * succeeds; nothing here clears it again.
	 */
	private String backupCloudRootPath = null;
	/**
	 * Set through setCancel and read by the wait loops between their timed waits.
	 */
	private boolean isCancel = false;
	
	/**
	 * Handed with each delete to FileRemoveMonitor and back to host.removeDelObjId.
	 */
	public static final String TYPE_FILE = "0";
	public static final String TYPE_DIR = "1";
	public static final String SHARETYPE_BACKUP_UPLOAD = "10";
	
	/**
	 * Tracks one download; fname is the local target, the given dir plus the cloud file's name,
	 * and is what the handler clears from the host.
	 */
	public class DownloadMonitor extends Controller.MonitorCommandFileDownload{

		private String fname;
		private boolean mWorking = true; 
		
		public DownloadMonitor(Controller ctl, String fname) {
			ctl.super();
			this.fname = fname;
		}

		@Override
		public void onStatusChanged(int id, int newStatus) {
			Utility.d(TAG, "DownloadMonitor new status: "+newStatus+" ID is: "+id);
			// Only status 2 is acted on; other statuses are just logged.
			if (newStatus == 2){
				if(isSuccess()){
					Message msg = handler.obtainMessage(MSG_FILDWNLOAD, this);
					handler.sendMessage(msg);
				}else{
					// No notify here, so downloadFile sees the failure at its next one-second
					// wake-up and returns isSuccess as false.
					mWorking = false;
					Utility.d(TAG, "cloud return error");
				}
			}
		}
		
		public boolean isWorking(){
			return mWorking;
		}
		public void setWorking(boolean working){
			mWorking = working;
		}
		
	};
	
	/**
	 * Keeps the cloud path and TYPE_ code so the handler can clear the matching pending-delete
	 * record.
	 */
	public class FileRemoveMonitor extends Controller.MonitorCommandFileRemove{
		
		private String id;
		private String type;
		
		public FileRemoveMonitor(Controller ctl, String id, String type) {
			ctl.super();
			this.id = id;
			this.type = type;
		}
		
		@Override
		public void onStatusChanged(int id, int newStatus) {
			Utility.w(TAG, "FileRemoveMonitor onStatusChanged "+this.id+" newStatus:"+newStatus);
			if (newStatus != 1) {
				if (newStatus == 2) {
					// Error code 31066 is handled like success, so its pending-delete record is
					// cleared as well.
					if (isSuccess() || getErrorCode().equals("31066")){
						Message msg = handler.obtainMessage(MSG_FILREMOVE, this);
						handler.sendMessage(msg);
					} else {
						Utility.d(TAG, "cloud return error");
					}
				}
			}
		}
	}
	/**
	 * On success the handler clears filename from the host's pending uploads; on failure nothing
	 * is cleared, so the record stays.
	 */
	public class FileUploadMonitor extends Controller.MonitorCommandFileUpload{

		private String filename;
		public FileUploadMonitor(Controller ctl, String filename) {
			ctl.super();
			this.filename = filename;
		}

		@Override
		public void onStatusChanged(int id, int newStatus) {
			Utility.w("FileUploadMonitor onStatusChanged", "id:" + id + " newStatus:"+newStatus);
			if (newStatus != 1){
				if (newStatus == 2){
					if(isSuccess()){
						Message msg = handler.obtainMessage(MSG_FILUPLOAD, this);
						handler.sendMessage(msg);
					}else{
						Utility.d(TAG, "cloud return error");
					}
				}
			}
		}
		
	}
	
	public class MakeDirMonitor extends Controller.MonitorCommandFileMkdir{

		private String dirname;
		private boolean working = true;
		public MakeDirMonitor(Controller ctl, String dirname) {
			ctl.super();
			this.dirname = dirname;
		}

		@Override
		public void onStatusChanged(int id, int newStatus) {
			Utility.w("MakeDirMonitor onStatusChanged", "id:" + id + " newStatus:"+newStatus);
			if (newStatus != 1){
				if (newStatus == 2){
					// 31061: the folder is there already, e.g. made by an upload into it that ran
					// first; the queued mkdir is done all the same.
					if (isSuccess() || "31061".equals(getErrorCode())){
						Message msg = handler.obtainMessage(MSG_MKDIR, this);
						handler.sendMessage(msg);
					}else{
						Utility.d(TAG, "cloud return error");
						// A failed call stops getBackupRoot's wait here; a successful one once the
						// handler has taken MSG_MKDIR, so the wait never ends before the root is set.
						working = false;
					}
				}
			}
		}
		
		public boolean isWorking(){
			return working;
		}
	} 

	/**
	 * One directory listing: backupDirInfo stays null until the handler fills it, and
	 * browserWorking turns false when the listing ends, with or without a result; on failure cn,
	 * if given, gets its failevent message.
	 */
	public class FileBrowserMonitor extends Controller.MonitorCommandDirRefresh{
		private String objectId;
		private String[] backupDirInfo = null;
		private boolean browserWorking = true;
		CloudNotify cn = null;
		
		public FileBrowserMonitor(Controller ctl, String objectId,CloudNotify cn) {
			ctl.super();
			Utility.d(TAG, "FileBrowserMonitor");
			this.objectId = objectId;
			this.cn = cn;
			
		}
		public FileBrowserMonitor(Controller ctl, String objectId) {
			this( ctl, objectId, null);
		}

		@Override
		public void onStatusChanged(int id, int newStatus) {
			Utility.d(TAG, "FileBrowserMonitor new status: "+newStatus+" ID is: "+id);
			if (newStatus == 2){
				if(!isSuccess()){
					Utility.d(TAG, "cloud return error");
					browserWorking = false;
					if(cn != null ){
						synchronized (cn.mHandler) {
							Message msg = cn.mHandler.obtainMessage(cn.failevent);
							cn.mHandler.sendMessage(msg);
						}
					} 
					return;
				}

				// On success browserWorking stays true; the handler clears it once the listing is
				// read.
				Message msg = handler.obtainMessage(MSG_FILBROWSE, this);
				handler.sendMessage(msg);
				Utility.d(TAG, "sendMessage end");
			}
		}
		
		public String[] getBackupDirInfo() {
			return backupDirInfo;
		}
		public void setBackupDirInfo(String[] backupDirInfo) {
			this.backupDirInfo = backupDirInfo;
		}
		public boolean isBrowserWorking(){
			return browserWorking;
		}
		public void setBrowserWorking(boolean working){
			this.browserWorking = working;
		}
		
	};
	/**
	 * Each code matches one monitor type, and msg.obj carries that monitor.
	 */
	public static final int MSG_FILUPLOAD = 0;
	public static final int MSG_MKDIR = 1;
	public static final int MSG_FILREMOVE = 2;
	public static final int MSG_FILDWNLOAD = 3;
	public static final int MSG_FILBROWSE = 4;
	
	/**
	 * new Handler() binds to the looper of the thread that builds the agent, so every monitor
	 * result is handled there, apart from the threads that wait.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			
			Log.d(TAG, "msg "+msg.what+" received");
			switch(msg.what){
			case MSG_FILDWNLOAD:
				DownloadMonitor monitor = (DownloadMonitor) msg.obj;
				Utility.d(TAG, "MSG_FILDWNLOAD " + "download success: "+monitor.fname);
				host.removeDLFilInfo(monitor.fname);
				// downloadFile waits on the monitor, so the monitor is the one notified.
				synchronized(monitor){
					monitor.setWorking(false);
					monitor.notify();
				}
				break;
			case MSG_FILUPLOAD:
				Utility.d(TAG, "MSG_FILUPLOAD" );
				FileUploadMonitor uploadMonitor = (FileUploadMonitor)msg.obj;
				uploadSuccess(uploadMonitor.filename, uploadMonitor.getObjectId());
				break;
			case MSG_FILREMOVE:
				Utility.d(TAG, "MSG_FILREMOVE success to delete");
				FileRemoveMonitor removeMonitor = (FileRemoveMonitor)msg.obj;
				host.removeDelObjId(removeMonitor.id, removeMonitor.type);
				break;
			case MSG_MKDIR:
				Utility.d(TAG, "MSG_MKDIR" );

				MakeDirMonitor mkdirMonitor = (MakeDirMonitor)msg.obj;
				// Set under lock and notified, as getBackupRoot and getBackupDirInfo wait on lock;
				// working is cleared after, so getBackupRoot never stops before the root is set.
				if (mkdirMonitor.dirname.equals(BACKUP_CLOUD_ROOT)){
					synchronized (lock) {
						backupCloudRootPath = BACKUP_CLOUD_ROOT;
						lock.notifyAll();
					}
				}else {
					// After a non-root folder is made, the uploads that uploadFile put in the
					// UPFILu list file are replayed through host.doTBDFile and the list file
					// deleted.
					host.removeMKDirInfo(mkdirMonitor.dirname);
					//upload task
					File ftmp = new File(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR + "/UPFILu");
					if (ftmp.exists()) {
						host.doTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR + "/UPFILu");
						ftmp.delete();
					}
				}
				mkdirMonitor.working = false;
				break;
				
			case MSG_FILBROWSE:
				Utility.e(TAG, "MSG_FILBROWSE");
				FileBrowserMonitor browseMonitor = (FileBrowserMonitor) msg.obj;
				List<BaiduPCSActionInfo.PCSCommonFileInfo> fl = browseMonitor.getNodeList();
				// An empty or null listing ends the wait with no result, so getCloudDirInfo
				// returns null and getBackupRoot goes on to make the root.
				if (fl == null || fl.isEmpty()) {
					Utility.e(TAG, "MFileBrowser return null : "+browseMonitor.objectId);
					browseMonitor.setBrowserWorking(false);
					synchronized(lock){
						lock.notify();
					}
					return;
				}
				// The first root entry whose path starts with BACKUP_CLOUD_ROOT becomes the backup
				// root; "/apps/海信手机云/backup" matches, and so would a longer name such as
				// ".../backup2". On a match browserWorking is left true, as getBackupRoot stops on
				// the root being set.
				if(CLOUD_ROOT.equals(browseMonitor.objectId)){
					synchronized (lock) {
						for (BaiduPCSActionInfo.PCSCommonFileInfo node : fl) {
							Utility.d(TAG, "root file: "+node.path);
							if(node.path.startsWith(BACKUP_CLOUD_ROOT)){
								backupCloudRootPath  = node.path;
								Utility.d(TAG, "backupRootId is : " + backupCloudRootPath);
								lock.notify();
								return;
							}
						}
					}
					// No notify, so getBackupRoot notices this at its next one-second wake-up and
					// moves on to makeDir.
					browseMonitor.setBrowserWorking(false);
					Utility.e(TAG, "no backup dir in the cloud root.");
					break;
				}
				// Other listings: full paths are joined with newlines, null ones skipped, then
				// split; paths a and b give "a\nb\n" and so {"a","b"}, while all-null entries give
				// {""}, one empty string.
				StringBuilder sbuilder = new StringBuilder();
				synchronized (lock) {
					for (BaiduPCSActionInfo.PCSCommonFileInfo node : fl) {
						String name = node.path;
						if(name == null){
							Utility.e(TAG, "cloud meta no found name");
							continue;
						}
						sbuilder.append(name+"\n");
						Utility.d(TAG, "file name is :" + name);
					}
					browseMonitor.setBackupDirInfo(sbuilder.toString().split("\n"));
					lock.notify();
				}
				browseMonitor.setBrowserWorking(false);
				break;
			default:
				Log.w(TAG,"unexpected msg id received: "+msg.what);
				super.handleMessage(msg);
			}
		};
	};

	/**
	 * Keeps the first "/backup" and what follows: "/sdcard/x/backup/sms/a.xml" gives CLOUD_ROOT +
	 * "/backup/sms/a.xml"; a path without "/backup" gives CLOUD_ROOT alone.
	 */
	private String getPathForCloud(String path) {
		Utility.d(TAG, "getPathForCloud :"+path);
		int i = path.indexOf("/backup");
		if (i == -1){
			return CLOUD_ROOT;
		}else {
			return CLOUD_ROOT +path.substring(i);
		}

	}



	/**
	 * objectId is only logged; the host's pending upload for filename is what gets cleared.
	 */
	public void uploadSuccess(String filename, String objectId) {
		Utility.d(TAG, "uploadSuccess " + objectId );
		host.removeUPFileInfo(filename);
	}

	/**
	 * The delete is recorded in the DELOBJ list before it is sent, and the handler clears it only
	 * on success, so a failed delete stays recorded.
	 */
	public void deleteFile(String filename) {
		Utility.d(TAG, "deleteFile: " + filename);
		String id = getPathForCloud(filename);
		if(id.equals(CLOUD_ROOT)){
			Utility.e(TAG, "no valid directory id");
			return;
		}
		host.addTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR+"/DELOBJ",id);
		deleteObject(id, TYPE_FILE);
	}
	
	/**
	 * Same as deleteFile, but recorded in DELDIR and sent as TYPE_DIR.
	 */
	public void deleteDir(String dirname) {
		Utility.d(TAG, "deleteDir: " + dirname);
		String id = getPathForCloud(dirname);
		if(id.equals(CLOUD_ROOT)){
			Utility.e(TAG, "no valid directory id");
			return;
		}
		host.addTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR+"/DELDIR",id);
		deleteObject(id, TYPE_DIR);
	}
	
	/**
	 * Repeats the CLOUD_ROOT check for callers that reach it directly, so the cloud root itself is
	 * never sent for removal.
	 */
	void deleteObject(String id, String type){
		Utility.d(TAG, "deleteObject id is " +id);
		if(id.equals(CLOUD_ROOT)){
			Utility.e(TAG, "can't delete object id 0");
			return;
		}
		Controller.MonitorCommandFileRemove monitor = new FileRemoveMonitor(ctl, id,type);
		ArrayList<String> objects = new ArrayList<String>();
		objects.add(id);
		ctl.requestDeleteCloudContent(objects, monitor);
	}
	
	/**
	 * A missing local file just drops its pending record; a path with no "/backup" part is put in
	 * the UPFILu list and replayed after a later non-root mkdir.
	 */
	public void uploadFile(String filename) {
		Utility.d(TAG, "uploadFile: " + filename);
		File file = new File(filename);
		if(!file.exists()){
			host.removeUPFileInfo(filename);
			return;
		}
		String cloudpath = getPathForCloud(filename);
		if(cloudpath.equals(CLOUD_ROOT)){
			Utility.d(TAG, "cloud dir isn't made yet");
			host.addTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR+"/UPFILu",filename);
			return;
		}
		
		Controller.MonitorCommandFileUpload monitor = new FileUploadMonitor(ctl, filename);
		Uri uri = Uri.fromFile(file);
		ctl.requestBackupFileUpload(filename, cloudpath, false, monitor);
		Utility.d(TAG, "uri: " + uri.toString()+"; cloud:"+cloudpath);
	}

	/**
	 * Returns the monitor so the caller can poll isWorking; the root path already starts with
	 * CLOUD_ROOT and is used as given.
	 */
	public MakeDirMonitor makeDir(String dirname){
		Utility.d(TAG, "makeDir " + dirname);
		MakeDirMonitor monitor = new MakeDirMonitor(ctl, dirname);
		// A local backup folder is made at its cloud path; the monitor keeps the name it was given.
		ctl.requestCreateFolder(dirname.startsWith(CLOUD_ROOT) ? dirname : getPathForCloud(dirname), monitor);
		return monitor;
	}
	
	/**
	 * The handler field is built before this body runs, so the agent must be created on a thread
	 * with a looper.
	 */
	public CloudFSAgent(BackupFilesManager host){
		Utility.d(TAG, "CloudFSAgent");
		this.host = host;
		ctl = Controller.instance();
		lock = new Object();
	}
	
	/**
	 * Has no cancel check and no timeout, so it returns only once the root is known, then lists
	 * the root with no notify target.
	 */
	public String[] getBackupDirInfo() {
		Utility.d(TAG, "getBackupDirInf");
		synchronized(lock){
			// This untimed wait is woken by the notify on lock of the root listing or of the
			// root's mkdir.
			while(backupCloudRootPath == null){
				Utility.d(TAG,"wait backupCloudRootPath");
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Utility.d(TAG,"wait() InterruptedException");
					e.printStackTrace();
				}			
			}
		}
		return getCloudDirInfo(backupCloudRootPath,false,null);
	}
	
	/**
	 * Waits in 500 ms steps until the listing is filled or ends, or a cancel is seen, which is
	 * reset on the way out; returns null on failure, empty listing or cancel.
	 */
	String []getCloudDirInfo(String clouddir, boolean canCancel,CloudNotify cn) {
		Utility.d(TAG, "getCloudDirInfo "+clouddir );
		FileBrowserMonitor monitor = new FileBrowserMonitor(ctl, clouddir, cn);
		ctl.requestDirRefresh(clouddir,monitor );
		synchronized(lock){
			while(monitor.getBackupDirInfo() == null && monitor.isBrowserWorking()){
				Utility.d(TAG,"wait backupInfo: "+clouddir);
				try {
					lock.wait(500);
				} catch (InterruptedException e) {
					Utility.d(TAG,"wait() InterruptedException");
					e.printStackTrace();
				}
				if(isCancel()){
					Utility.d( TAG, "getCloudDirInfo break from waiting "+clouddir);
					isCancel = false;
					break;
				}
			}
		}
		return monitor.getBackupDirInfo();
	}
	
	//get dir info for cache dir name
	public String[] getDirInfo(String cacheDirName,CloudNotify cn) {
		Utility.d(TAG, "getDirInfo " + cacheDirName);
		String cloud = getPathForCloud(cacheDirName);
		if(cloud != null && !cloud.equals(CLOUD_ROOT)){
			return getCloudDirInfo(cloud, true, cn);
		}else {
			Utility.e(TAG, "not found object ID: "+cacheDirName );
			return null;
		}
	}

	/**
	 * With wait false it returns false at once while the download runs on. With wait true it
	 * checks every second; a cancel returns false and leaves isCancel set.
	 */
	public boolean downloadFile(String dir, String cloudpath, boolean wait) {
		Utility.d(TAG, "downloadFile "+cloudpath);
		boolean success = false;
		DownloadMonitor monitor;
		File file = new File(cloudpath);
		String fname = dir + "/" + file.getName();
		monitor = new DownloadMonitor(ctl,fname);
		ctl.requestBackupFileDownload(cloudpath,fname, false, monitor);
		if(wait){
			synchronized(monitor){
				while(monitor.isWorking ()){
					Utility.d(TAG, "wait download to end...");
					if(isCancel()){
						Log.d(TAG, "downloadFilecancel download");
						return success;
					}
					try {
						monitor.wait(1000);
					} catch (InterruptedException e) {
						Utility.e(TAG,"can't wait ");
						e.printStackTrace();
					}
				}
			}
			success = monitor.isSuccess();
		}
		return success;
	}
	
	/**
	 * Two phases under lock, whose wait releases it to the handler: list CLOUD_ROOT until the root
	 * is found, the listing ends or a cancel comes; if still unset, make BACKUP_CLOUD_ROOT and
	 * wait until set, the mkdir fails or a cancel comes. Returns null if both fail; the early
	 * return leaves isCancel as it was.
	 */
	public String getBackupRoot() {
		Utility.d(TAG, "checkBackupRoot");
		synchronized(lock){
			if(backupCloudRootPath != null)
				return backupCloudRootPath;
			//CLOUD_ROOT MAY NOT MADE,requestDirRefresh may failed;
			FileBrowserMonitor monitor = new FileBrowserMonitor(ctl, CloudFSAgent.CLOUD_ROOT);
			ctl.requestDirRefresh(CloudFSAgent.CLOUD_ROOT,monitor);
			MakeDirMonitor makemonitor;
			try{
				while(backupCloudRootPath == null && monitor.isBrowserWorking() && !isCancel()){
					Utility.d(TAG,"wait backRootID");
					lock.wait(1000);
				}
				if(backupCloudRootPath == null){
					Utility.d(TAG,"make backRootID...");
					makemonitor = makeDir(CloudFSAgent.CLOUD_ROOT +"/backup");
					while(backupCloudRootPath == null && !isCancel() && makemonitor.isWorking()){
						lock.wait(1000);
					}
				}
			}catch (InterruptedException e) {
				Utility.d(TAG,"wait() InterruptedException");
				e.printStackTrace();
			}
		}
		isCancel = false;//reset the value when exit functiton.
		return backupCloudRootPath;
	}

	public boolean isCancel() {
		return isCancel;
	}

	/**
	 * Any timed wait sees it at its next wake-up; getBackupDirInfo's untimed wait never reads it.
	 */
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
}
