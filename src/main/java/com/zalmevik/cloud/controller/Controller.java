/*
 * Runs cloud-storage operations against the Baidu PCS service on background worker threads and
 * keeps an optional in-memory directory cache. Callers use the synchronized request methods. Each
 * builds a Command through CommandMaker, taking its id from a counter stored in the Operations
 * content provider, routes it by type to one of six SyncBuffer queues, and returns the id for
 * later cancellation. Worker threads pop commands and run process(), which reports status 1 and
 * then 2 to the command's Monitor around operation(), then drop the command from the running list.
 * In FAST_MODE, browses are answered from a diff-built cache, and mutating commands add parent
 * folders to a modified set that forces a fresh listing. Background transfer tasks go through a
 * shared BaiduPCSFileClient whose listeners refresh the task-manager handlers and raise
 * notifications on error.
 */
package com.zalmevik.cloud.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Handler;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSDiffResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSDifferEntryInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSQuotaResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSThumbnailResponse;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSFileClient;
import com.baidu.pcs.BaiduPCSFileDownloadTask;
import com.baidu.pcs.BaiduPCSFileTransferTask;
import com.baidu.pcs.BaiduPCSFileUploadTask;
import com.baidu.pcs.BaiduPCSLog;
import com.baidu.pcs.BaiduPCSStatusListener;
import com.baidu.pcs.file.BaiduPCSFileTaskListener;
import com.zalmevik.cloud.ConstCloudDB;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.space.server.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Controller {
	/**
	 * Builds six queues served by seven threads. Queues 0, 1 and 2 get one worker each, queue 3 is
	 * shared by workers 3 and 4, and queues 4 and 5 get workers 5 and 6. The fixed indices below
	 * assume the first loop stops at 3.
	 */
	private Controller(Context context) {
		LOG("create");
		// mContext is a static field, so the context given here is the one every inner command and
		// listener uses.
		mContext = context;
		mSB = new SyncBuffer[6];
		mWorker = new Worker[7];
		mThread = new Thread[7];

		// MAX_WORKER_NUMBER is an instance field initialised before this body runs, so the loop
		// sees 3 and fills indices 0 to 2.
		for ( int i = 0 ; i < MAX_WORKER_NUMBER ; i ++ ) {
			mSB[i] = new SyncBuffer("sb" + i);
			mWorker[i] = new Worker(mSB[i], "worker" + i);
			mThread[i] = new Thread(mWorker[i]);
			mThread[i].start();
		}

		// Both workers pop from the same buffer, so up to two thumbnail requests run at once; each
		// push wakes one of them.
		mSB[3] = new SyncBuffer("sb" + 3);
		mWorker[3] = new Worker(mSB[3], "worker" + 3);
		mThread[3] = new Thread(mWorker[3]);

		mWorker[4] = new Worker(mSB[3], "worker" + 4);
		mThread[4] = new Thread(mWorker[4]);

		mThread[3].start();
		mThread[4].start();

		// i takes the values 4 and 5; the worker index is i+1 because worker index 4 already
		// belongs to the second thumbnail worker.
		for ( int i = 4 ; i < 6 ; i ++ ) {
			mSB[i] = new SyncBuffer("sb" + i);
			mWorker[i+1] = new Worker(mSB[i], "worker" + (i+1));
			mThread[i+1] = new Thread(mWorker[i+1]);
			mThread[i+1].start();
		}

		// The factory must exist before any request method runs; it draws ids from the content
		// provider through mContext.
		mCommandMaker = new CommandMaker();
	}

	/**
	 * Creates the singleton only on the first call. Later calls keep the existing queues and
	 * threads and only switch the fetch mode, which also discards the FAST_MODE cache.
	 */
	public static void initialize(final Context context, final DataFetchMode mode) {
		if ( gInstance == null )
			gInstance = new Controller(context);

		gInstance.setDataFetchMode(mode);
	}

	/**
	 * Returns null until initialize has been called at least once.
	 */
	public static Controller instance() {
		return gInstance;
	}

	private static Controller gInstance = null;

	/**
	 * Queue 0 takes uploads, 1 downloads, 3 thumbnails, 4 backup uploads and 5 backup downloads.
	 * Every other type shares queue 2 and its single worker, so those run one at a time in arrival
	 * order. This includes browse, mkdir, remove, move/copy, capacity, refresh, the Ex transfers
	 * and the zombie reload.
	 */
	private void dispatch(Command cmd) {
		if ( cmd.type() == CommandType.TYPE_FILE_UPLOAD )
			mSB[0].push(cmd);
		else if ( cmd.type() == CommandType.TYPE_FILE_DOWNLOAD )
			mSB[1].push(cmd);
		else if ( cmd.type() == CommandType.TYPE_FILE_GET_THUMBNAIL )
			mSB[3].push(cmd);
		else if ( cmd.type() == CommandType.TYPE_BACKUP_FILE_UPLOAD )
			mSB[4].push(cmd);
		else if ( cmd.type() == CommandType.TYPE_BACKUP_FILE_DOWNLOAD )
			mSB[5].push(cmd);
		else
			mSB[2].push(cmd);
	}

	private void LOG(String message) {
		Utility.d("CDS", "[main] " + message);
	}

	/**
	 * mission_type is used directly as the queue index, and only 0 to 3 are accepted; any other
	 * value, including the backup queues 4 and 5, does nothing. A cmd_id of -1 marks every running
	 * command cancelled and empties the waiting list. Any other id affects only the matching
	 * command, and cancel's int result is dropped.
	 */
	public void cancelMission(int mission_type, int cmd_id) {
		if ( mission_type == 0 ||
			 mission_type == 1 ||
			 mission_type == 2 ||
			 mission_type == 3 ) {
			if ( cmd_id == -1 )
				mSB[mission_type].cancel_all();
			else
				mSB[mission_type].cancel(cmd_id);
		}
	}

	/**
	 * Covers queues 0 to 3 only; the backup queues 4 and 5 keep their commands.
	 */
	public void cancelAllMissions() {
		for ( int i = 0 ; i < 4 ; i ++ ) {
			cancelMission(i, -1);
		}
	}

	/**
	 * Order matters. Pending commands are stopped first, and the cache is emptied so no stale
	 * listing survives. The file client is then destroyed and rebuilt with the current token. Only
	 * after that is a reload command queued on queue 2, which reattaches listeners and restarts
	 * pending transfers on the new client.
	 */
	public void reset() {
		LOG("Reset the world to innocence!");
		cancelAllMissions();
		resetCacheSystem();
		destroyPCSClient();
		createPCSClient();
		requestReloadZombieFileTransferTask();
	}

	/**
	 * Reads the stored counter from the first row of the Operations provider, writes value+1 into
	 * the row whose _id is 1, and returns the value read. A stored "41" returns 41 and leaves
	 * "42"; with no row it returns 0. The read and the write are separate calls, so uniqueness
	 * relies on callers being serialized, which the synchronized request methods provide.
	 */
	public int getGlobalCmdIdAndIncrementIt() {
		int cmdid = 0;
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(ConstCloudDB.Operations.CONTENT_URI, OPERATION_PROJECTION, null, null, null);
		if ( cursor.moveToNext() ) {
			// The counter is stored as text, so a non-numeric value makes parseInt throw
			// NumberFormatException.
			cmdid = Integer.parseInt(cursor.getString(0));
		}
		cursor.close();
		ContentValues cv = new ContentValues();
		cv.put("operation_id", Integer.toString(cmdid+1));
		String whereClause = "_id=?";
		String[] argsClause = {String.valueOf(1)};
		cr.update(ConstCloudDB.Operations.CONTENT_URI, cv, whereClause, argsClause);		
		LOG("allocate command identifer : " + cmdid);
		return cmdid;
	}

	/**
	 * Column 0, operation_id, is the one getGlobalCmdIdAndIncrementIt reads.
	 */
	private static final String[] OPERATION_PROJECTION = new String[] {
		"operation_id",
		"token_content"
	};

	/**
	 * Maps a transfer status code string to a localized label; "0" means running and "1" pending.
	 * Any unlisted string yields the unknown label, and a null status throws on the first equals
	 * call.
	 */
	public String getHttpTransferStatusInfo(String status) {
		String info;
		if ( status.equals(HTTP_TRANSFER_PENDDING) )
			info = mContext.getResources().getString(R.string.http_transfer_pendding).toString();
		else if ( status.equals(HTTP_TRANSFER_RUNNING) )
			info = mContext.getResources().getString(R.string.http_transfer_running).toString();
		else if ( status.equals(HTTP_TRANSFER_COMPLETE) )
			info = mContext.getResources().getString(R.string.http_transfer_complete).toString();
		else if ( status.equals(HTTP_TRANSFER_CANCELLED) )
			info = mContext.getResources().getString(R.string.http_transfer_cancelled).toString();
		else if ( status.equals(HTTP_TRANSFER_ERROR) )
			info = mContext.getResources().getString(R.string.http_transfer_error).toString();
		
		else if ( status.equals(HTTP_TRANSFER_ERROR_URL_OBTAIN_FAIL) )
			info = mContext.getResources().getString(R.string.http_transfer_error_url_obtain_fail).toString();
		else if ( status.equals(HTTP_TRANSFER_ERROR_URL_INVALID) )
			info = mContext.getResources().getString(R.string.http_transfer_error_url_invalid).toString();
		else if ( status.equals(HTTP_TRANSFER_ERROR_RESPONSE_FAIL) )
			info = mContext.getResources().getString(R.string.http_transfer_error_response_fail).toString();
		else if ( status.equals(HTTP_TRANSFER_ERROR_CONNECTION_FAIL) )
			info = mContext.getResources().getString(R.string.http_transfer_error_connection_fail).toString();
		else if ( status.equals(HTTP_TRANSFER_ERROR_CONNECTION_TERMINATED) )
			info = mContext.getResources().getString(R.string.http_transfer_error_connection_terminated).toString();
		
		else
			info = mContext.getResources().getString(R.string.http_transfer_unknown).toString();
		return info;
	}

	/**
	 * resetCacheSystem checks the mode just set, so switching to FAST_MODE starts an empty cache.
	 * Switching to STANDARD_MODE leaves the old lists in place, but every cache method then
	 * ignores them.
	 */
	public void setDataFetchMode(final DataFetchMode mode) {
		mDataFetchMode = mode;
		resetCacheSystem();
	}

	public DataFetchMode getDataFetchMode() {
		return mDataFetchMode;
	}
	
	/**
	 * Replaces the whole cache with the diff entries, leaving out the entries marked deleted.
	 */
	private synchronized void initializeDiffCache(final List<PCSDifferEntryInfo> entries) {
		// Outside FAST_MODE the call does nothing. mCache must already exist, which
		// resetCacheSystem ensures; otherwise clear() throws.
		if ( getDataFetchMode() == DataFetchMode.FAST_MODE ) {
			mCache.clear();
			for ( int i = 0 ; i < entries.size() ; i ++ ) {
				final PCSDifferEntryInfo eti = entries.get(i);
				if ( eti.isDeleted ) {
					continue;
				}
				else {
					mCache.add(eti.commonFileInfo);
				}
			}
		}
	}

	/**
	 * Applies incremental diff entries by path. A deleted entry removes its match, a live entry
	 * replaces its match or is appended, and a deleted entry with no match is ignored. Each entry
	 * costs a linear scan of the whole cache.
	 */
	private synchronized void updateDiffCache(final List<PCSDifferEntryInfo> entries) {
		if ( getDataFetchMode() == DataFetchMode.FAST_MODE ) {
			if ( mCache != null ) {
				for ( int i = 0 ; i < entries.size() ; i ++ ) {
					final PCSDifferEntryInfo eti = entries.get(i);
					boolean deleted = eti.isDeleted;
					boolean find = false;
					String epath = eti.commonFileInfo.path;
					int j = 0;
					for ( ; j < mCache.size() ; j ++ ) {
						final PCSCommonFileInfo cfi = mCache.get(j);
						String cpath = cfi.path;
						if ( cpath.equals(epath) ) {
							find = true;
							break;
						}
					}
					if ( find ) {
						// j still indexes the match because the inner loop broke there.
						if ( deleted )
							mCache.remove(j);
						else
							mCache.set(j, eti.commonFileInfo);
					}
					else {
						if ( ! deleted )
							mCache.add(eti.commonFileInfo);
					}
				}
			}
		}
	}

	/**
	 * Returns the direct children of path found in the cache, in cache order. Returns null outside
	 * FAST_MODE or before the cache exists. For path "/a", "/a/b" and "/a/b/" match, "/a/b/c" does
	 * not because the remainder has an inner slash, and "/ab" does not because the character after
	 * the prefix must be '/'.
	 */
	private synchronized List<PCSCommonFileInfo> getCommonFileInfoListFromCache(final String path) {
		List<PCSCommonFileInfo> nodelist = null;
		if ( getDataFetchMode() == DataFetchMode.FAST_MODE ) {
			if ( mCache != null ) {
				nodelist = new ArrayList<PCSCommonFileInfo>();
				for ( int i = 0 ; i < mCache.size() ; i ++ ) {
					final PCSCommonFileInfo cfi = mCache.get(i);
					String cpath = cfi.path;
					if ( cpath.startsWith(path) &&
						 cpath.length() > path.length() &&
						 cpath.charAt(path.length()) == '/' ) {
						String substring = cpath.substring(path.length()+1);
						int index = substring.indexOf("/", 0);
						// index -1 means a plain child name; a slash only as the last character
						// still counts as a direct child folder.
						if ( index == -1 || index == substring.length()-1 )
							nodelist.add(mCache.get(i));
					}
				}
			}
		}
		return nodelist;
	}

	/**
	 * Outside FAST_MODE every path counts as modified, so a listing is always fetched. In
	 * FAST_MODE it is an exact string match on the folder path.
	 */
	private synchronized boolean inModifiedCache(final String path) {
		if ( getDataFetchMode() == DataFetchMode.FAST_MODE ) {
			for ( int i = 0 ; i < mModified.size() ; i ++ ) {
				if ( mModified.get(i).equals(path) ) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * addToModifiedCache keeps entries unique, so at most one entry matches here.
	 */
	private synchronized void removeFromModifiedCache(final String path) {
		if ( getDataFetchMode() == DataFetchMode.FAST_MODE ) {
			for ( int i = 0 ; i < mModified.size() ; i ++ ) {
				if ( mModified.get(i).equals(path) ) {
					mModified.remove(i);
				}
			}
		}
	}

	/**
	 * Keeps the modified set free of duplicates; outside FAST_MODE nothing is recorded.
	 */
	private synchronized void addToModifiedCache(final String path) {
		if ( getDataFetchMode() == DataFetchMode.FAST_MODE ) {
			for ( int i = 0 ; i < mModified.size() ; i ++ ) {
				if ( mModified.get(i).equals(path) ) {
					LOG("path already exists in modifiedCache, omit it. path = " + path);
					return;
				}
			}
			mModified.add(path);
			LOG("write modified path to ModifiedCache, path = " + path);
		}
	}

	/**
	 * Reconciles the cache with a fresh listing of one folder. Children in both lists are replaced
	 * by the new info, old children absent from the listing are removed, and new children are
	 * appended. For old {/a/x, /a/y} and new {/a/y, /a/z}, x is removed, y replaced and z added.
	 * The folder is first dropped from the modified set, so the next browse trusts the cache
	 * again.
	 */
	private synchronized void updateDiffCacheFromListOp(final String path, final List<PCSCommonFileInfo> newdata) {
		if ( getDataFetchMode() == DataFetchMode.FAST_MODE ) {
			removeFromModifiedCache(path);
			// olddata is taken once before mCache is edited, so both passes compare against the
			// children as they were before this update.
			List<PCSCommonFileInfo> olddata = getCommonFileInfoListFromCache(path);
			for ( int i = 0 ; i < olddata.size() ; i ++ ) {
				PCSCommonFileInfo oldcfi = olddata.get(i);
				PCSCommonFileInfo newcfi = null;
				boolean find = false;
				for ( int j = 0 ; j < newdata.size() ; j ++ ) {
					newcfi = newdata.get(j);
					if ( oldcfi.path.equals(newcfi.path) ) {
						find = true;
						break;
					}
				}
				if ( find ) {
					// newcfi still holds the listing entry matched by the break above.
					for ( int k = 0 ; k < mCache.size() ; k ++ ) {
						PCSCommonFileInfo cachecfi = mCache.get(k);
						if ( cachecfi.path.equals(newcfi.path) ) {
							mCache.set(k, newcfi);
							break;
						}
					}
				}
				else {
					for ( int k = 0 ; k < mCache.size() ; k ++ ) {
						PCSCommonFileInfo cachecfi = mCache.get(k);
						if ( cachecfi.path.equals(oldcfi.path) ) {
							mCache.remove(k);
							break;
						}
					}
				}
			}
			// Second pass: entries in the fresh listing that had no old counterpart are new
			// children and are appended.
			for ( int i = 0 ; i < newdata.size() ; i ++ ) {
				PCSCommonFileInfo newcfi = newdata.get(i);
				boolean find = false;
				for ( int j = 0 ; j < olddata.size() ; j ++ ) {
					PCSCommonFileInfo oldcfi = olddata.get(j);
					if ( newcfi.path.equals(oldcfi.path) ) {
						find = true;
						break;
					}
				}
				if ( ! find ) {
					mCache.add(newcfi);
				}
			}
		}
	}

	/**
	 * A null cursor makes the next FAST_MODE browse request a full diff and rebuild the cache. New
	 * empty lists replace the old ones rather than clearing them.
	 */
	private synchronized void resetCacheSystem() {
		if ( getDataFetchMode() == DataFetchMode.FAST_MODE ) {
			mDiffCursor = null;
			mCache = new ArrayList<PCSCommonFileInfo>();
			mModified = new ArrayList<String>();
		}
	}

	/**
	 * Downloads are reattached before uploads; both passes read the file client's in-memory task
	 * list, so mBaiduPCSFileClient must be non-null.
	 */
	private void loadPersistence() {
		LOG("call loadPersistence() routine...");
		loadPersistentDownloadItem();
		loadPersistentUploadItem();
	}

	/**
	 * Tasks loaded without a listener get the shared download listener, so their status reaches
	 * the task manager; tasks still in the pending state are started again by id.
	 */
	private void loadPersistentDownloadItem() {
		List<BaiduPCSFileTransferTask> list = mBaiduPCSFileClient.getMemoryFileTaskList();
		for ( int i = 0 ; i < list.size() ; i ++ ) {
			BaiduPCSFileTransferTask task = list.get(i);
			if ( task.getFileTaskListener() == null ) {
				if ( task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_DOWNLOAD )
					task.setFileTaskListener(mFileDownloadTaskListener);
			}
			if ( task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_DOWNLOAD )
				if ( task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_PENDING )
					restartBaiduFileTask(task.getmTaskId());
		}
	}

	/**
	 * Same as the download pass, but for upload tasks and the upload listener.
	 */
	private void loadPersistentUploadItem() {
		List<BaiduPCSFileTransferTask> list = mBaiduPCSFileClient.getMemoryFileTaskList();
		for ( int i = 0 ; i < list.size() ; i ++ ) {
			BaiduPCSFileTransferTask task = list.get(i);
			if ( task.getFileTaskListener() == null ) {
				if ( task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_UPLOAD )
					task.setFileTaskListener(mFileUploadTaskListener);
			}
			if ( task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_UPLOAD )
				if ( task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_PENDING )
					restartBaiduFileTask(task.getmTaskId());
		}
	}

	private String getCurrentUserId() {
		return HiCloud.getToken().username;
	}

	/**
	 * Returns the part after the last '/', so "/a/b.txt" gives "b.txt". Returns null for null
	 * input, for a path without '/', or for one ending in '/'.
	 */
	private String getBaseName(String path) {
		String s = null;
		if ( path != null ) {
			int l = path.length();
			int i = path.lastIndexOf("/");
			if ( i >= 0 && i < l - 1 )
				s = path.substring(i + 1);
		}
		return s;
	}

	/**
	 * Returns the text before the last '/': "/a/b" gives "/a", "/b" gives an empty string, and "b"
	 * gives null. Commands use it to find the parent folder to mark as modified.
	 */
	private String getPath(String file) {
		int index = file.lastIndexOf("/");
		if (index == -1)
			return null;
		else
			return file.substring(0, index);
	}

	/**
	 * Builds both clients only when either is missing and a token exists. With no token nothing is
	 * built, and callers then see a null file client. The client is limited to one request retry,
	 * and library logging is switched on.
	 */
	private void createPCSClient() {
		if ( mBaiduPCSClient == null ||
			 mBaiduPCSFileClient == null ) {
			if ( HiCloud.getToken() == null ) {
				LOG("token invalid");
			}
			else {
				LOG("initializeAndGetBaiduPCSFileClient");
				String token = HiCloud.getToken().token;
				String username = HiCloud.getToken().username;
				mBaiduPCSClient = new BaiduPCSClient();
				mBaiduPCSClient.setMaxRequestRetriesNumber(1);
				mBaiduPCSFileClient = mBaiduPCSClient.initializeAndGetBaiduPCSFileClient(mContext, 1, 1, token, username);
				BaiduPCSLog.setOpenLog(true);
			}
		}
	}

	/**
	 * Only the file client field is cleared. createPCSClient checks either field, so its next call
	 * still builds a fresh pair.
	 */
	private void destroyPCSClient() {
		if ( mBaiduPCSClient != null ) {
			mBaiduPCSClient.destroyBaiduPCSFileClient();
		}
		mBaiduPCSFileClient = null;
	}
	
	/**
	 * Every request method is synchronized on the controller, so command ids are allocated one at
	 * a time. The cast below relies on CommandMaker returning the class that matches the type. The
	 * returned id is the one cancelMission expects.
	 */
	public synchronized int requestGetFileList(final String path,
			                                   final MonitorCommandFileDirBrowser monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_DIR_BROWSE);
		cmd.setOperateMonitor(monitor);
		((CommandFileDirBrowser)cmd).setPath(path);
		dispatch(cmd);
		return cmd.id();
	}

	/**
	 * Runs on queue 2; on success both the new folder and its parent are marked modified.
	 */
	public synchronized int requestCreateFolder(final String path,
			                                    final MonitorCommandFileMkdir monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_MKDIR);
		cmd.setOperateMonitor(monitor);
		((CommandFileMkdir)cmd).setPath(path);
		dispatch(cmd);
		return cmd.id();
	}
	
	/**
	 * Runs on queue 2; the parent folders of all listed files are marked modified afterwards.
	 */
	public synchronized int requestDeleteCloudContent(final List<String> files,
			                                          final MonitorCommandFileRemove monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_REMOVE);
		cmd.setOperateMonitor(monitor);
		((CommandFileRemove)cmd).setFiles(files);
		dispatch(cmd);
		return cmd.id();
	}
	
	/**
	 * A single rename or move of one path, also run on queue 2.
	 */
	public synchronized int requestEditCloudContent(final String from,
			                                        final String to,
			                                        final MonitorCommandEditCloudContent monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_EDIT_CLOUD_CONTENT);
		cmd.setOperateMonitor(monitor);
		((CommandEditCloudContent)cmd).setFrom(from);
		((CommandEditCloudContent)cmd).setTo(to);
		dispatch(cmd);
		return cmd.id();
	}
	
	/**
	 * optype 1 copies and 0 moves; the list may hold several from/to pairs sent in one request.
	 */
	public synchronized int requestOperateCloudContent(final int optype,
			                                           final List<PCSFileFromToInfo> info,
			                                           final MonitorCommandOperateCloudContent monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_MOVE_OR_COPY);
		cmd.setOperateMonitor(monitor);
		((CommandOperateCloudContent)cmd).setOpType(optype);
		((CommandOperateCloudContent)cmd).setInfo(info);
		dispatch(cmd);
		return cmd.id();
	}
	
	/**
	 * Takes no arguments; results come back as the monitor's total and used values.
	 */
	public synchronized int requestObtainCapacity(final MonitorCommandObtainCapacity monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_FS_CAPACITY);
		cmd.setOperateMonitor(monitor);
		dispatch(cmd);
		return cmd.id();
	}
	
	/**
	 * Goes to queue 3, the only queue served by two workers.
	 */
	public synchronized int requestGetThumbnail(final String path,
			                                    final int quality,
			                                    final int width,
			                                    final int height,
			                                    final String saveto,
			                                    final MonitorCommandGetThumbnail monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_GET_THUMBNAIL);
		cmd.setOperateMonitor(monitor);
		((CommandGetThumbnail)cmd).setPath(path);
		((CommandGetThumbnail)cmd).setQuality(quality);
		((CommandGetThumbnail)cmd).setWidth(width);
		((CommandGetThumbnail)cmd).setHeight(height);
		((CommandGetThumbnail)cmd).setSaveTo(saveto);
		dispatch(cmd);
		return cmd.id();
	}

	/**
	 * Runs a blocking streamed download on queue 1; cancelMission(1, id) stops it through the
	 * listener's toContinue check.
	 */
	public synchronized int requestFileDownload(final String source,
                                                final String target,
                                                final boolean persist,
                                                final MonitorCommandFileDownload monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_DOWNLOAD);
		cmd.setOperateMonitor(monitor);
		((CommandFileDownload)cmd).setSource(source);
		((CommandFileDownload)cmd).setTarget(target);
		((CommandFileDownload)cmd).setPersist(persist);
		dispatch(cmd);
		return cmd.id();
	}

	/**
	 * Runs a blocking upload on queue 0; cancelMission(0, id) stops it through toContinue.
	 */
	public synchronized int requestFileUpload(final String source,
                                              final String target,
                                              final boolean persist,
                                              final MonitorCommandFileUpload monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_UPLOAD);
		cmd.setOperateMonitor(monitor);
		((CommandFileUpload)cmd).setSource(source);
		((CommandFileUpload)cmd).setTarget(target);
		((CommandFileUpload)cmd).setPersist(persist);
		dispatch(cmd);
		return cmd.id();
	}

	/**
	 * Ex requests carry no monitor. They hand the transfer to the background file client from
	 * queue 2, and progress shows only through the task-manager lists and handlers.
	 */
	public synchronized int requestFileDownloadEx(final String source,
                                                  final String target) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_DOWNLOAD_EX);
		((CommandFileDownloadEx)cmd).setSource(source);
		((CommandFileDownloadEx)cmd).setTarget(target);
		((CommandFileDownloadEx)cmd).setContext(mContext);
		dispatch(cmd);
		return cmd.id();
	}

	public synchronized int requestFileUploadEx(final String source,
                                                final String target) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_UPLOAD_EX);
		((CommandFileUploadEx)cmd).setSource(source);
		((CommandFileUploadEx)cmd).setTarget(target);
		((CommandFileUploadEx)cmd).setContext(mContext);
		dispatch(cmd);
		return cmd.id();
	}

	/**
	 * Uses the same command class as requestFileDownload but goes to queue 5, which cancelMission
	 * does not reach.
	 */
	public synchronized int requestBackupFileDownload(final String source,
                                                      final String target,
                                                      final boolean persist,
                                                      final MonitorCommandFileDownload monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_BACKUP_FILE_DOWNLOAD);
		cmd.setOperateMonitor(monitor);
		((CommandFileDownload)cmd).setSource(source);
		((CommandFileDownload)cmd).setTarget(target);
		((CommandFileDownload)cmd).setPersist(persist);
		dispatch(cmd);
		return cmd.id();
	}

	/**
	 * Uses the same command class as requestFileUpload but goes to queue 4, which cancelMission
	 * does not reach.
	 */
	public synchronized int requestBackupFileUpload(final String source,
                                                    final String target,
                                                    final boolean persist,
                                                    final MonitorCommandFileUpload monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_BACKUP_FILE_UPLOAD);
		cmd.setOperateMonitor(monitor);
		((CommandFileUpload)cmd).setSource(source);
		((CommandFileUpload)cmd).setTarget(target);
		((CommandFileUpload)cmd).setPersist(persist);
		dispatch(cmd);
		return cmd.id();
	}

	/**
	 * Lists the folder from the cloud whatever the fetch mode and refreshes the cache entries for
	 * it on success.
	 */
	public synchronized int requestDirRefresh(final String path,
			                                  final MonitorCommandDirRefresh monitor) {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_DIR_REFRESH);
		cmd.setOperateMonitor(monitor);
		((CommandDirRefresh)cmd).setPath(path);
		dispatch(cmd);
		return cmd.id();
	}
	
	/**
	 * Queued on queue 2, so it runs after any browse or edit commands already waiting there.
	 */
	public synchronized int requestReloadZombieFileTransferTask() {
		Command cmd = mCommandMaker.make(CommandType.TYPE_FILE_RELOAD_ZOMBIE_FILE_TRANSFER_TASK);
		dispatch(cmd);
		return cmd.id();
	}

	/**
	 * The adapter is created once over mDownloadDataSet. Later calls refill that same list in
	 * place and notify the adapter, so the list object must not be replaced.
	 */
	public void refreshDownloadList() {
		if ( mFileDownloadAdapter != null ) {
			updateDownloadDataSet();
			mFileDownloadAdapter.notifyDataSetChanged();
		}
		else {
			updateDownloadDataSet();
			mFileDownloadAdapter = new BaiduFileDownloadAdapter(mContext, mDownloadDataSet);
		}
	}

	/**
	 * Mirrors refreshDownloadList for the upload list and adapter.
	 */
	public void refreshUploadList() {
		if ( mFileUploadAdapter != null ) {
			updateUploadDataSet();
			mFileUploadAdapter.notifyDataSetChanged();
		}
		else {
			updateUploadDataSet();
			mFileUploadAdapter = new BaiduFileUploadAdapter(mContext, mUploadDataSet);
		}
	}

	/**
	 * Restart and resume both start the task by id in the file client, which must already exist.
	 */
	public void restartBaiduFileTask(final long id) {
		mBaiduPCSFileClient.startTask(id);
	}

	public void resumeBaiduFileTask(final long id) {
		mBaiduPCSFileClient.startTask(id);
	}

	public void removeBaiduFileTask(final long id) {
		mBaiduPCSFileClient.removeTask(id);
	}

	public void pauseBaiduFileTask(final long id) {
		mBaiduPCSFileClient.pauseTask(id);
	}

	/**
	 * The task-manager handlers are public fields assigned by other classes; when none is
	 * registered the refresh is skipped.
	 */
	private void notifyRefreshDownloadList() {
		if ( mTaskMgrDownloadHandler != null )
			mTaskMgrDownloadHandler.sendEmptyMessage(MSG_REFRESH);
	}
	
	private void notifyRefreshUploadList() {
		if ( mTaskMgrUploadHandler != null )
			mTaskMgrUploadHandler.sendEmptyMessage(MSG_REFRESH);
	}

	/**
	 * Rebuilds the display list with running tasks first, then any other state, then finished
	 * ones. The task list is walked from the end, so within each group later entries come first;
	 * memory order [A done, B running, C done] gives [B, C, A]. Listeners missing on download
	 * tasks are reattached on the way.
	 */
	public void updateDownloadDataSet() {
		mDownloadDataSet.clear();
		mDownloadDataSetDone.clear();
		mDownloadDataSetOther.clear();
		this.createPCSClient();
		if ( this.mBaiduPCSFileClient != null ) {
			List<BaiduPCSFileTransferTask> list = this.mBaiduPCSFileClient.getMemoryFileTaskList();
			for ( int i = list.size() - 1 ; i >= 0 ; i -- ) {
				BaiduPCSFileTransferTask task = list.get(i);
				if ( task.getFileTaskListener() == null ) {
					if ( task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_DOWNLOAD )
						task.setFileTaskListener(mFileDownloadTaskListener);
				}
				if ( task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_DOWNLOAD ) {
					if ( task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION ) {
						mDownloadDataSet.add(task);
					}
					else if ( task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_DONE ) {
						mDownloadDataSetDone.add(task);
					}
					else {
						mDownloadDataSetOther.add(task);
					}
				}
			}
			for ( int i = 0 ; i < mDownloadDataSetOther.size() ; i ++ ) {
				mDownloadDataSet.add(mDownloadDataSetOther.get(i));
			}
			for ( int i = 0 ; i < mDownloadDataSetDone.size() ; i ++ ) {
				mDownloadDataSet.add(mDownloadDataSetDone.get(i));
			}
		}
	}

	/**
	 * Same grouping as the download list, but the task list is walked from the start, so each
	 * group keeps memory order.
	 */
	public void updateUploadDataSet() {
		mUploadDataSet.clear();
		mUploadDataSetDone.clear();
		mUploadDataSetOther.clear();
		this.createPCSClient();
		if ( this.mBaiduPCSFileClient != null ) {
			List<BaiduPCSFileTransferTask> list = this.mBaiduPCSFileClient.getMemoryFileTaskList();
			for ( int i = 0 ; i < list.size() ; i ++ ) {
				BaiduPCSFileTransferTask task = list.get(i);
				if ( task.getFileTaskListener() == null ) {
					if ( task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_UPLOAD )
						task.setFileTaskListener(mFileUploadTaskListener);
				}
				if ( task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_UPLOAD ) {
					if ( task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION ) {
						mUploadDataSet.add(task);
					}
					else if ( task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_DONE ) {
						mUploadDataSetDone.add(task);
					}
					else {
						mUploadDataSetOther.add(task);
					}
				}
			}
			for ( int i = 0 ; i < mUploadDataSetOther.size() ; i ++ ) {
				mUploadDataSet.add(mUploadDataSetOther.get(i));
			}
			for ( int i = 0 ; i < mUploadDataSetDone.size() ; i ++ ) {
				mUploadDataSet.add(mUploadDataSetDone.get(i));
			}
		}
	}

	/**
	 * type 0 targets the upload page; every other value targets the download page.
	 */
	public void deleteAllDoneTasks(int type) {
		LOG("call delete_all_done_tasks, type =" + type);
		if ( type == 0 ) {
			if ( mTaskMgrUploadHandler != null )
				mTaskMgrUploadHandler.sendEmptyMessage(MSG_DELETE_ALL_DONE_TASKS);
		}
		else {
			if ( mTaskMgrDownloadHandler != null )
				mTaskMgrDownloadHandler.sendEmptyMessage(MSG_DELETE_ALL_DONE_TASKS);
		}
	}
	
	/**
	 * Uses notification id 0, so each new error replaces the previous one. Tapping it opens
	 * TaskManagerFr on the given page, clearing activities above it; the one-shot pending intent
	 * can be sent only once.
	 */
	private void sendNotification(String filename, int errorcode, String errormsg, int taskType) {
		String notifyString = getErrorMessage(errorcode, errormsg);
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.logo_icon, notifyString, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(mContext, TaskManagerFr.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("targetTaskPage", taskType);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(mContext, filename, notifyString, pendingIntent);
		notificationManager.notify(0, notification);
	}
	
	/**
	 * Builds "(code) text", so 31112 gives "(31112) " followed by the quota-exceeded string. For
	 * code -1, a message containing the ENOSPC write failure gives the no-space string, and any
	 * other message gives the default error. The listed codes map to fixed strings, and other
	 * codes keep the server message.
	 */
	private String getErrorMessage(int errorcode, String errormsg) {
		String notificationText = errormsg;
		if ( errorcode == -1 ) {
			if ( errormsg.contains("write failed: ENOSPC") ) {
				notificationText = mContext.getResources().getString(R.string.error_message_no_space).toString();
			}
			else {
				notificationText = mContext.getResources().getString(R.string.error_message_default_error).toString();
			}
		}
		else if ( errorcode == Util.Error_File_Not_Exist ) {
			notificationText = mContext.getResources().getString(R.string.error_message_file_not_exist).toString();
		}
		else if ( errorcode == 31061 ) {
			notificationText = mContext.getResources().getString(R.string.error_message_file_already_exists).toString();
		}
		else if ( errorcode == 31112 ) {
			notificationText = mContext.getResources().getString(R.string.error_message_quota_exceed).toString();
		}
		else if ( errorcode == 39006 ) {
			notificationText = mContext.getResources().getString(R.string.error_message_task_not_finished).toString();
		}
		else if ( errorcode == 39005 ) {
			notificationText = mContext.getResources().getString(R.string.error_message_same_remote_file_already_exist).toString();
		}
		else if ( errorcode == 39004 ) {
			notificationText = mContext.getResources().getString(R.string.error_message_same_local_file_already_exist).toString();
		}
		else if ( errorcode == 39008 ) {
			notificationText = mContext.getResources().getString(R.string.error_message_default_error).toString();
		}
		else {
			notificationText = errormsg;
		}
		return "(" + errorcode + ") " + notificationText;
	}

	/**
	 * null means no diff snapshot has been taken; the browse command stores the cursor returned by
	 * a successful diff.
	 */
	private String mDiffCursor = null;
	/**
	 * Entries of every folder in one flat list, searched linearly by path.
	 */
	private List<PCSCommonFileInfo> mCache = null; // valid in FAST_MODE
	/**
	 * Folders whose listing must be fetched again before the cache can be used for them.
	 */
	private List<String> mModified = null; // valid in FAST_MODE

	/**
	 * Number of single-worker queues built by the constructor's first loop.
	 */
	private final int MAX_WORKER_NUMBER = 3;
	public final String HTTP_TRANSFER_PENDDING = "1";
	public final String HTTP_TRANSFER_RUNNING = "0";
	public final String HTTP_TRANSFER_COMPLETE = "2";
	public final String HTTP_TRANSFER_CANCELLED = "3";
	public final String HTTP_TRANSFER_ERROR = "4";
	public final String HTTP_TRANSFER_ERROR_URL_OBTAIN_FAIL = "5";
	public final String HTTP_TRANSFER_ERROR_URL_INVALID = "6";
	public final String HTTP_TRANSFER_ERROR_RESPONSE_FAIL = "7";
	public final String HTTP_TRANSFER_ERROR_CONNECTION_FAIL = "8";
	public final String HTTP_TRANSFER_ERROR_CONNECTION_TERMINATED = "9";

	/**
	 * Static and shared by all inner commands and listeners; assigned by the constructor.
	 */
	private static Context mContext = null;

	/**
	 * CommandMaker maps each value to a command class and dispatch maps it to a queue.
	 */
	public enum CommandType {
		TYPE_FILE_DIR_BROWSE,
		TYPE_FILE_REMOVE,
		TYPE_FILE_UPLOAD,
		TYPE_FILE_DOWNLOAD,
		TYPE_FILE_MKDIR,
		TYPE_FILE_MOVE_OR_COPY,
		TYPE_FILE_FS_CAPACITY,
		TYPE_FILE_EDIT_CLOUD_CONTENT,
		TYPE_FILE_GET_THUMBNAIL,
		TYPE_FILE_GET_FILE_COUNT,
		TYPE_BACKUP_FILE_DOWNLOAD,
		TYPE_BACKUP_FILE_UPLOAD,
		TYPE_FILE_DIR_REFRESH,
		TYPE_FILE_UPLOAD_EX,
		TYPE_FILE_DOWNLOAD_EX,
		TYPE_FILE_RELOAD_ZOMBIE_FILE_TRANSFER_TASK
	};

	/**
	 * STANDARD_MODE lists every browsed folder from the cloud, while FAST_MODE serves browses from
	 * the diff cache.
	 */
	public enum DataFetchMode {
		STANDARD_MODE,
		FAST_MODE
	}

	private DataFetchMode mDataFetchMode;

	/**
	 * Callback base passed to the request methods. onStatusChanged is called on the worker thread
	 * with 1 before the operation and 2 after it. Result fields are filled inside the operation,
	 * so they are ready by the status 2 call.
	 */
	public abstract class Monitor {
		public abstract void onStatusChanged(final int id, final int status);
		public boolean isSuccess() { return mSuccess; }
		public String getObjectId() { return mObjectId; }
		public String getErrorCode() { return mErrorCode; }
		public String getErrorName() { return mErrorName; }
		public void setSuccess(boolean success) { mSuccess = success; }
		public void setObjectId(String id) { mObjectId = id; }
		public void setErrorCode(String code) { mErrorCode = code; }
		public void setErrorName(String name) { mErrorName = name; }
		/**
		 * Stays false unless an operation sets it after a zero error code.
		 */
		private boolean mSuccess = false;
		private String mObjectId;
		private String mErrorCode = null;
		private String mErrorName = null;
	}

	public abstract class MonitorCommandFileDirBrowser extends Monitor {
		public List<PCSCommonFileInfo> getNodeList() { return mCmdFileInfo; }
		public void setNodeList(List<PCSCommonFileInfo> cfi) { mCmdFileInfo = cfi; }
		private List<PCSCommonFileInfo> mCmdFileInfo;
	}

	public abstract class MonitorCommandFileRemove extends Monitor {
	}

	public abstract class MonitorCommandFileUpload extends Monitor {
	}

	public abstract class MonitorCommandFileDownload extends Monitor {
	}

	public abstract class MonitorCommandFileMkdir extends Monitor {
	}

	public abstract class MonitorCommandOperateCloudContent extends Monitor {
	}

	public abstract class MonitorCommandEditCloudContent extends Monitor {
	}

	public abstract class MonitorCommandObtainCapacity extends Monitor {
		public long getTotal() { return mTotal; }
		public long getUsed() { return mUsed; }
		public void setTotal(long total) { mTotal = total; }
		public void setUsed(long used) { mUsed = used; }
		private long mTotal;
		private long mUsed;
	}

	public abstract class MonitorCommandGetThumbnail extends Monitor {
	}

	public abstract class MonitorCommandDirRefresh extends Monitor {
		public List<PCSCommonFileInfo> getNodeList() { return mCmdFileInfo; }
		public void setNodeList(List<PCSCommonFileInfo> cfi) { mCmdFileInfo = cfi; }
		private List<PCSCommonFileInfo> mCmdFileInfo;
	}

	/**
	 * Base unit of work held in a SyncBuffer; subclasses keep their own arguments and override
	 * operation().
	 */
	public class Command {
		public int id() { return mId; }
		public CommandType type() { return mType; }

		public void setId(int id) { mId = id; }
		public void setType(CommandType type) { mType = type; }
		private int mId;
		private CommandType mType;

		// states: 0 waiting, 1 working, 2 complete, 3 cancelled
		public void process() {
			LOG("begin, type = " + type() + " ,id = " + id());
			// A running command in state 1 is what cancel() overwrites with 3, which the transfer
			// listeners poll.
			setState(1);
			notifystart();
			operation();
			// The complete state is set unconditionally, so a cancel mark set while operation ran
			// is replaced once it returns.
			setState(2);
			notifyend();
			LOG("end, type = " + type() + " ,id = " + id());
		}
		
		public void setState(int state) { mState = state; }
		public int state() { return mState; }
		private int mState;

		/**
		 * The status passed matches the state number: 1 at start and 2 at end. Nothing is called
		 * when no monitor is set.
		 */
		public void notifystart() { if ( mOpMonitor != null ) mOpMonitor.onStatusChanged(id(), 1); }
		public void notifyend() { if ( mOpMonitor != null ) mOpMonitor.onStatusChanged(id(), 2); }

		private Monitor mOpMonitor;
		public void setOperateMonitor(Monitor om) { mOpMonitor = om; }
		public Monitor getOperateMonitor() { return mOpMonitor; }

		/**
		 * The default does nothing; each subclass makes its request here on the worker thread.
		 */
		public void operation() { }

		/**
		 * Set by the Worker before process(), so log lines show which worker ran the command.
		 */
		private String mOperator = null;
		public void setOperator(String name) { mOperator = name; }
		public String getOperator() { return mOperator; }

		public void LOG(String message) {
			Utility.d("CDS", "[" + mOperator + ".command] " + message);
		}
	}

	public class CommandFileOp extends Command {
		public CommandFileOp() { }
		public void operation() { }
	}
	
	public class CommandDirRefresh extends CommandFileOp {
		public CommandDirRefresh() { }
		
		public void setPath(String path) { mPath = path; }
		private String mPath;

		/**
		 * Lists the folder sorted by name ascending and, on success, reconciles the cache for it.
		 * The token-missing branch is taken only when a monitor is set, and it reports code 3000.
		 */
		public void operation() {
			MonitorCommandDirRefresh monitor = (MonitorCommandDirRefresh) getOperateMonitor();
			String errorcode = null;
			String errorname = null;
			boolean ok = false;
			List<PCSCommonFileInfo> cfi = null;
			BaiduPCSClient api = new BaiduPCSClient();
			if ( HiCloud.getToken() == null && monitor != null ) {
				monitor.setSuccess(ok);
				monitor.setErrorCode("3000");
				monitor.setErrorName("null token");
				monitor.setNodeList(cfi);				
			}
			else {
				api.setAccessToken(HiCloud.getToken().token);
				api.setMaxRequestRetriesNumber(1);
				LOG("target path : " + mPath);
				PCSListInfoResponse ret = api.list(mPath, "name", "asc");
				ok =  ( ret.status.errorCode == 0 ) ? true : false;
				errorcode = Integer.toString(ret.status.errorCode);
				errorname = ret.status.message;
				cfi = ret.list;
				if ( ok ) {
					updateDiffCacheFromListOp(mPath, ret.list);
				}
				LOG("command execute complete, success = " + ok + ", errorcode = " + errorcode + ", errorname = " + errorname);
				if ( monitor != null ) {
					monitor.setSuccess(ok);
					monitor.setErrorCode(errorcode);
					monitor.setErrorName(errorname);
					monitor.setNodeList(cfi);
				}
			}
		}
	}

	public class CommandFileDirBrowser extends CommandFileOp {
		public CommandFileDirBrowser() { }
		public void setPath(String path) { mPath = path; }
		private String mPath;

		/**
		 * STANDARD_MODE always lists from the cloud. In FAST_MODE a folder in the modified set is
		 * re-listed and reconciled. Otherwise, the first browse after a reset fetches a full diff
		 * from a null cursor, builds the cache and stores the cursor. Later browses read the
		 * cache, falling back to a cloud listing when it holds no children for the folder.
		 */
		public void operation() {
			MonitorCommandFileDirBrowser monitor = (MonitorCommandFileDirBrowser) getOperateMonitor();
			String errorcode = null;
			String errorname = null;
			boolean ok = false;
			List<PCSCommonFileInfo> cfi = null;
			BaiduPCSClient api = new BaiduPCSClient();
			if ( HiCloud.getToken() == null && monitor != null ) {
				monitor.setSuccess(ok);
				monitor.setErrorCode("3000");
				monitor.setErrorName("null token");
				monitor.setNodeList(cfi);				
			}
			else {
				api.setAccessToken(HiCloud.getToken().token);
				api.setMaxRequestRetriesNumber(1);
				LOG("target path : " + mPath);
				DataFetchMode mode = getDataFetchMode();
				if ( mode == DataFetchMode.STANDARD_MODE ) {
					PCSListInfoResponse ret = api.list(mPath, "name", "asc");
					ok = ( ret.status.errorCode == 0 ) ? true : false;
					errorcode = Integer.toString(ret.status.errorCode);
					errorname = ret.status.message;
					cfi = ret.list;
				}
				else if ( mode == DataFetchMode.FAST_MODE ) {
					if ( inModifiedCache(mPath) ) {
						LOG("FAST_MODE | sync target from cloud");
						PCSListInfoResponse ret = api.list(mPath, "name", "asc");
						ok = ( ret.status.errorCode == 0 ) ? true : false;
						errorcode = Integer.toString(ret.status.errorCode);
						errorname = ret.status.message;
						cfi = ret.list;
						if ( ok ) {
							updateDiffCacheFromListOp(mPath, ret.list);
						}
					}
					else {
						if ( mDiffCursor == null ) {
							LOG("FAST_MODE | create the Cache");
							// With a null cursor the diff returns the full snapshot used to fill
							// the cache.
							PCSDiffResponse ret = api.diff(mDiffCursor);
							ok = ( ret.status.errorCode == 0 ) ? true : false;
							errorcode = Integer.toString(ret.status.errorCode);
							errorname = ret.status.message;
							if ( ok ) {
								LOG("diff entries size : " + ret.entries.size());
								// The cursor is still null in this branch, so initializeDiffCache
								// replaces the whole cache.
								if ( mDiffCursor == null )
									initializeDiffCache(ret.entries);
								else
									updateDiffCache(ret.entries);
								cfi = getCommonFileInfoListFromCache(mPath);
								// Stored only after a successful diff, so a failed one leaves the
								// next browse to try again.
								mDiffCursor = ret.cursor;
							}
						}
						else {
							LOG("FAST_MODE | attempt to use the Cache");
							cfi = getCommonFileInfoListFromCache(mPath);
							ok = true;
							errorcode = Integer.toString(0);
							errorname = null;
							// No cached children can mean the folder was absent from the snapshot,
							// so it is listed from the cloud. An empty folder is therefore listed
							// again on every browse.
							if ( cfi.size() == 0 ) {
								LOG("FAST_MODE | no content? sync it from cloud");
								PCSListInfoResponse ret = api.list(mPath, "name", "asc");
								ok = ( ret.status.errorCode == 0 ) ? true : false;
								errorcode = Integer.toString(ret.status.errorCode);
								errorname = ret.status.message;
								cfi = ret.list;
								if ( ok ) {
									updateDiffCacheFromListOp(mPath, ret.list);
								}
							}
							if ( cfi != null ) {
								for ( int i = 0 ; i < cfi.size() ; i ++ )
									LOG("i = " + i + ", path = " + cfi.get(i).path);
							}
						}
					}
				}
				LOG("command execute list complete, success = " + ok + ", errorcode = " + errorcode + ", errorname = " + errorname);
				// Results are written before process() calls notifyend, so the monitor sees them
				// at status 2.
				if ( monitor != null ) {
					monitor.setSuccess(ok);
					monitor.setErrorCode(errorcode);
					monitor.setErrorName(errorname);
					monitor.setNodeList(cfi);
				}
			}
		}
	}

	public class CommandFileRemove extends CommandFileOp {
		public CommandFileRemove() { }
		public void setFiles(List<String> files) { mFiles = files; }
		private List<String> mFiles;

		public void operation() {
			MonitorCommandFileRemove monitor = (MonitorCommandFileRemove) getOperateMonitor();
			String errorcode = null;
			String errorname = null;
			boolean ok = false;
			BaiduPCSClient api = new BaiduPCSClient();
			if ( HiCloud.getToken() == null && monitor != null ) {
				monitor.setSuccess(ok);
				monitor.setErrorCode("3000");
				monitor.setErrorName("null token");
			}
			else {
				api.setAccessToken(HiCloud.getToken().token);
				api.setMaxRequestRetriesNumber(1);
				PCSSimplefiedResponse ret = api.deleteFiles(mFiles);
				ok =  ( ret.errorCode == 0 ) ? true : false;
				errorcode = Integer.toString(ret.errorCode);
				errorname = ret.message;
				LOG("command execute deleteFiles complete, success = " + ok + ", errorcode = " + errorcode + ", errorname = " + errorname);
				// Parent folders are marked whether or not the delete succeeded, so the next
				// FAST_MODE browse re-lists each of them. Names without '/' give a null parent and
				// are skipped.
				for ( int i = 0 ; i < mFiles.size() ; i ++ ) {
					String path = getPath(mFiles.get(i));
					if ( path != null )
						addToModifiedCache(path);
				}
				if ( monitor != null ) {
					monitor.setSuccess(ok);
					monitor.setErrorCode(errorcode);
					monitor.setErrorName(errorname);
				}
			}
		}
	}

	public class CommandFileUpload extends CommandFileOp {
		private String mSource;
		private String mTarget;
		private boolean mPersist;
		/**
		 * Lets the anonymous status listener read this command's state to detect a cancel.
		 */
		private Command mCommand;
		public CommandFileUpload() { mCommand = this; }
		public void setSource(String source) { mSource = source; }
		public void setTarget(String target) { mTarget = target; }
		public void setPersist(boolean persist) { mPersist = persist; }
		public boolean isPersist() { return mPersist; }

		public void operation() {
			MonitorCommandFileUpload monitor = (MonitorCommandFileUpload) getOperateMonitor();
			String errorcode = null;
			String errorname = null;
			boolean ok = false;
			BaiduPCSClient api = new BaiduPCSClient();
			if ( HiCloud.getToken() == null && monitor != null ) {
				monitor.setSuccess(ok);
				monitor.setErrorCode("3000");
				monitor.setErrorName("null token");
			}
			else {
				api.setAccessToken(HiCloud.getToken().token);
				api.setMaxRequestRetriesNumber(1);
				// Blocks this worker until the upload ends or toContinue returns false.
				PCSFileInfoResponse ret = api.uploadFile(mSource, mTarget, new BaiduPCSStatusListener() {
					public void onProgress(long bytes, long total) {
						LOG("upload progress: current = " + bytes + ", total = " + total);
					}
					public long progressInterval() {
						return 1000;
					}
					public boolean toContinue() {
						// stop once the command is cancelled
						return mCommand.state() != 3;
					}
				});
				ok =  ( ret.status.errorCode == 0 ) ? true : false;
				errorcode = Integer.toString(ret.status.errorCode);
				errorname = ret.status.message;
				LOG("command execute upload file complete, success = " + ok + ", errorcode = " + errorcode + ", errorname = " + errorname);
				if ( ok ) {
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mTarget)));
					mContext.sendBroadcast(intent);
					// The cloud parent of the target is marked so its next FAST_MODE browse is
					// fetched fresh.
					addToModifiedCache(getPath(mTarget));
				}
				if ( monitor != null ) {
					monitor.setSuccess(ok);
					monitor.setErrorCode(errorcode);
					monitor.setErrorName(errorname);
				}
			}
		}
	}

	public class CommandFileDownload extends CommandFileOp {
		private String mSource;
		private String mTarget;
		private boolean mPersist = false;
		private Command mCommand;
		public CommandFileDownload() { mCommand = this; }
		public void setSource(String source) { mSource = source; }
		public void setTarget(String target) { mTarget = target; }
		public void setPersist(boolean persist) { mPersist = persist; }

		public void operation() {
			MonitorCommandFileDownload monitor = (MonitorCommandFileDownload) getOperateMonitor();
			String errorcode = null;
			String errorname = null;
			boolean ok = false;
			BaiduPCSClient api = new BaiduPCSClient();
			if ( HiCloud.getToken() == null && monitor != null ) {
				monitor.setSuccess(ok);
				monitor.setErrorCode("3000");
				monitor.setErrorName("null token");
			}
			else {
				api.setAccessToken(HiCloud.getToken().token);
				api.setMaxRequestRetriesNumber(1);
				// Streams the remote source into the local target and blocks this worker; a cancel
				// stops it through toContinue.
				PCSSimplefiedResponse ret = api.downloadFileFromStream(mSource, mTarget, new BaiduPCSStatusListener() {
					public void onProgress(long bytes, long total) {
						LOG("download progress: current = " + bytes + ", total = " + total);
					}
					public long progressInterval() {
						return 1500;
					}
					public boolean toContinue() {
						// stop once the command is cancelled
						return mCommand.state() != 3;
					}
					});
				ok =  ( ret.errorCode == 0 ) ? true : false;
				errorcode = Integer.toString(ret.errorCode);
				errorname = ret.message;
				LOG("command execute downloadFileFromStream complete, success = " + ok + ", errorcode = " + errorcode + ", errorname = " + errorname);
				// On success the new local file is offered to the media scanner, and the app's
				// download-completed broadcast is sent.
				if ( ok ) {
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(mTarget)));
					mContext.sendBroadcast(intent);
					Intent downloadcompleted = new Intent("com.zalmevik.cloud.downloadcompled");
					mContext.sendBroadcast(downloadcompleted);
				}
				if ( monitor != null ) {
					monitor.setSuccess(ok);
					monitor.setErrorCode(errorcode);
					monitor.setErrorName(errorname);
				}
			}
		}
	}

	public class CommandFileDownloadEx extends CommandFileOp {
		private String mSource;
		private String mTarget;
		/**
		 * Shadows the controller's static context with the one given through setContext.
		 */
		private Context mContext;
		public CommandFileDownloadEx() { }
		public void setSource(String source) { mSource = source; }
		public void setTarget(String target) { mTarget = target; }
		public void setContext(Context context) { mContext = context; }

		/**
		 * Hands the download to the background file client instead of running it here, so this
		 * worker is free once the task starts. Returns early without a token. Also returns early
		 * when a pending or running download task already has the same remote and local paths.
		 */
		public void operation() {
			if ( HiCloud.getToken() == null ) {
				LOG("internal error");
				return;
			}
			File file = new File(mTarget);
			File parentFile = file.getParentFile();
			// The local target's parent folder is created before the task is started.
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			int count = 20;
			while (count > 0 && !parentFile.exists()) {
				count--;
			}
			String token = HiCloud.getToken().token;
			createPCSClient();
			if ( mBaiduPCSFileClient != null ) {
				LOG("source = " + mSource);
				LOG("target = " + mTarget);
				List<BaiduPCSFileTransferTask> list = mBaiduPCSFileClient.getMemoryFileTaskList();
				for ( int i = 0 ; i < list.size() ; i ++ ) {
					BaiduPCSFileTransferTask task = list.get(i);
					if ( task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_DOWNLOAD ) {
						if ( task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION ||
							 task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_PENDING ) {
							if ( mSource.equals(task.getmRemotePath()) &&
								 mTarget.equals(task.getmLocalPath()) ) {
								LOG("transfer task is already exists, omit it!");
								return;
							}
						}
					}
				}
				// Arguments are local path then remote path, matching the getmLocalPath and
				// getmRemotePath checks above.
				BaiduPCSFileTransferTask task = new BaiduPCSFileDownloadTask(mContext, mTarget, mSource, mFileDownloadTaskListener);
				task.setAccessToken(token);
				mBaiduPCSFileClient.startFileTask(mContext, task);
				// Lets the task-manager list show the new task at once.
				notifyRefreshDownloadList();
			}
			else {
				LOG("null baidu PCS file client");
			}
		}
	}

	public class CommandFileUploadEx extends CommandFileOp {
		private String mSource;
		private String mTarget;
		private Context mContext;
		public CommandFileUploadEx() { }
		public void setSource(String source) { mSource = source; }
		public void setTarget(String target) { mTarget = target; }
		public void setContext(Context context) { mContext = context; }

		/**
		 * Same flow as the download variant for upload tasks; the duplicate check compares the
		 * local source and remote target.
		 */
		public void operation() {
			if ( HiCloud.getToken() == null ) {
				LOG("internal error");
				return;
			}
			String token = HiCloud.getToken().token;
			createPCSClient();
			if ( mBaiduPCSFileClient != null ) {
				LOG("source = " + mSource);
				LOG("target = " + mTarget);
				List<BaiduPCSFileTransferTask> list = mBaiduPCSFileClient.getMemoryFileTaskList();
				for ( int i = 0 ; i < list.size() ; i ++ ) {
					BaiduPCSFileTransferTask task = list.get(i);
					if ( task.getmType() == BaiduPCSFileTransferTask.TYPE_TASK_UPLOAD ) {
						if ( task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION ||
								 task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_PENDING ) {
							if ( mSource.equals(task.getmLocalPath()) &&
								 mTarget.equals(task.getmRemotePath())) {
								LOG("transfer task is already exists, omit it!");
								return;
							}
						}
					}
				}
				BaiduPCSFileTransferTask task = new BaiduPCSFileUploadTask(mContext, mSource, mTarget, mFileUploadTaskListener);
				task.setAccessToken(token);
				mBaiduPCSFileClient.startFileTask(mContext, task);
				// Marked when the task starts; the upload listener marks it again when the task
				// finishes.
				addToModifiedCache(getPath(mTarget));
				notifyRefreshUploadList();
			}
			else {
				LOG("null baidu PCS file client");
			}
		}
	}

	public class CommandFileMkdir extends CommandFileOp {
		public CommandFileMkdir() { }
		public void setPath(String path) { mPath = path; }
		private String mPath;

		public void operation() {
			MonitorCommandFileMkdir monitor = (MonitorCommandFileMkdir) getOperateMonitor();
			String errorcode = null;
			String errorname = null;
			boolean ok = false;
			BaiduPCSClient api = new BaiduPCSClient();
			if ( HiCloud.getToken() == null && monitor != null ) {
				monitor.setSuccess(ok);
				monitor.setErrorCode("3000");
				monitor.setErrorName("null token");
			}
			else {
				api.setAccessToken(HiCloud.getToken().token);
				api.setMaxRequestRetriesNumber(1);
				LOG("path = " + mPath);
				PCSFileInfoResponse ret = api.makeDir(mPath);
				ok =  ( ret.status.errorCode == 0 ) ? true : false;
				errorcode = Integer.toString(ret.status.errorCode);
				errorname = ret.status.message;
				LOG("command execute makeDir complete, success = " + ok + ", errorcode = " + errorcode + ", errorname = " + errorname);
				// Both the parent and the new folder are marked, so the parent's listing picks up
				// the new folder and the first browse inside it comes from the cloud.
				if ( ok ) {
					addToModifiedCache(getPath(mPath));
					addToModifiedCache(mPath);
				}
				if ( monitor != null ) {
					monitor.setSuccess(ok);
					monitor.setErrorCode(errorcode);
					monitor.setErrorName(errorname);
				}
			}
		}
	}

	public class CommandOperateCloudContent extends CommandFileOp {
		public CommandOperateCloudContent() { }
		public void setOpType(int type) { mOpType = type; }
		public void setInfo(List<PCSFileFromToInfo> info) { mInfo = info; }
		private List<PCSFileFromToInfo> mInfo;
		private int mOpType;
		
		public void operation() {
			MonitorCommandOperateCloudContent monitor = (MonitorCommandOperateCloudContent) getOperateMonitor();
			String errorcode = null;
			String errorname = null;
			boolean ok = false;
			BaiduPCSClient api = new BaiduPCSClient();
			if ( HiCloud.getToken() == null && monitor != null ) {
				monitor.setSuccess(ok);
				monitor.setErrorCode("3000");
				monitor.setErrorName("null token");
			}
			else {
				api.setAccessToken(HiCloud.getToken().token);
				api.setMaxRequestRetriesNumber(1);
				// 1: copy, 0: move
				if ( mOpType == 1 ) {
					PCSFileFromToResponse ret = api.copy(mInfo);
					ok =  ( ret.status.errorCode == 0 ) ? true : false;
					errorcode = Integer.toString(ret.status.errorCode);
					errorname = ret.status.message;
					if ( ok ) {
						// A copy changes only destination folders, so only their parents are
						// marked.
						for ( int i = 0 ; i < mInfo.size() ; i ++ ) {
							String path = getPath(mInfo.get(i).to);
							if ( path != null )
								addToModifiedCache(path);
						}
					}
				}
				else if ( mOpType == 0 ) {
					PCSFileFromToResponse ret = api.move(mInfo);
					ok =  ( ret.status.errorCode == 0 ) ? true : false;
					errorcode = Integer.toString(ret.status.errorCode);
					errorname = ret.status.message;
					if ( ok ) {
						// A move changes both sides, so source and destination parents are marked;
						// the destination is checked only when the source parent exists.
						for ( int i = 0 ; i < mInfo.size() ; i ++ ) {
							String path = getPath(mInfo.get(i).from);
							if ( path != null ) {
								addToModifiedCache(path);
								path = getPath(mInfo.get(i).to);
								if ( path != null )
									addToModifiedCache(path);
							}
						}
					}
				}
				// Any mOpType other than 0 or 1 makes no request and reports failure with a null
				// code and name.
				LOG("command execute copy complete, success = " + ok + ", errorcode = " + errorcode + ", errorname = " + errorname);
				if ( monitor != null ) {
					monitor.setSuccess(ok);
					monitor.setErrorCode(errorcode);
					monitor.setErrorName(errorname);
				}
			}
		}
	}

	public class CommandObtainCapacity extends CommandFileOp {
		public CommandObtainCapacity() { }

		public void operation() {
			MonitorCommandObtainCapacity monitor = (MonitorCommandObtainCapacity) getOperateMonitor();
			String errorcode = null;
			String errorname = null;
			boolean ok = false;
			BaiduPCSClient api = new BaiduPCSClient();
			if ( HiCloud.getToken() == null && monitor != null ) {
				monitor.setSuccess(ok);
				monitor.setErrorCode("3000");
				monitor.setErrorName("null token");
			}
			else {
				api.setAccessToken(HiCloud.getToken().token);
				api.setMaxRequestRetriesNumber(1);
				PCSQuotaResponse info = api.quota();
				ok =  ( info.status.errorCode == 0 ) ? true : false;
				errorcode = Integer.toString(info.status.errorCode);
				errorname = info.status.message;
				LOG("command execute quota complete, success = " + ok + ", errorcode = " + errorcode + ", errorname = " + errorname);
				if ( monitor != null ) {
					monitor.setSuccess(ok);
					monitor.setErrorCode(errorcode);
					monitor.setErrorName(errorname);
					// Total and used are copied from the response even when the request failed.
					monitor.setTotal(info.total);
					monitor.setUsed(info.used);
				}
			}
		}
	}

	public class CommandEditCloudContent extends CommandFileOp {
		public CommandEditCloudContent() { }
		public void setFrom(String from) { mFrom = from; }
		public void setTo(String to) { mTo = to; }
		private String mFrom;
		private String mTo;

		public void operation() {
			MonitorCommandEditCloudContent monitor = (MonitorCommandEditCloudContent) getOperateMonitor();
			String errorcode = null;
			String errorname = null;
			boolean ok = false;
			BaiduPCSClient api = new BaiduPCSClient();
			if ( HiCloud.getToken() == null && monitor != null ) {
				monitor.setSuccess(ok);
				monitor.setErrorCode("3000");
				monitor.setErrorName("null token");
			}
			else {
				api.setAccessToken(HiCloud.getToken().token);
				api.setMaxRequestRetriesNumber(1);
				// The rename is sent as a one-item move list.
				List<PCSFileFromToInfo> info = new ArrayList<PCSFileFromToInfo>();
				PCSFileFromToInfo fromTo = new PCSFileFromToInfo();
				fromTo.from = mFrom;
				fromTo.to = mTo;
				info.add(fromTo);
				PCSFileFromToResponse ret = api.move(info);
				ok =  ( ret.status.errorCode == 0 ) ? true : false;
				errorcode = Integer.toString(ret.status.errorCode);
				errorname = ret.status.message;
				LOG("command execute move complete, success = " + ok + ", errorcode = " + errorcode + ", errorname = " + errorname);
				if ( ok ) {
					// Strips the fixed app-folder prefix and the slash after it, so for prefix P,
					// "P/dir/a.jpg" becomes "dir/a.jpg", which is appended to the local thumbnail
					// folder. A cached thumbnail is then renamed to the matching path under mTo.
					String subpath = mFrom.substring("/apps/\u6d77\u4fe1\u624b\u673a\u4e91".length() + 1);
					File thumbnail = new File(Util.getLocalThumbFolder() + subpath);
					if ( thumbnail.exists() ) {
						String tosubpath = mTo.substring("/apps/\u6d77\u4fe1\u624b\u673a\u4e91".length() + 1);
						File tothumbnail = new File(Util.getLocalThumbFolder() + tosubpath);
						thumbnail.renameTo(tothumbnail);
					}
					// Only the source parent is marked modified.
					String path = getPath(mFrom);
					addToModifiedCache(path);
				}
				if ( monitor != null ) {
					monitor.setSuccess(ok);
					monitor.setErrorCode(errorcode);
					monitor.setErrorName(errorname);
				}
			}
		}
	}

	public class CommandGetThumbnail extends CommandFileOp {
		public CommandGetThumbnail() { }
		public void setPath(String path) { mPath = path; }
		public void setQuality(int quality) { mQuality = quality; }
		public void setWidth(int width) { mWidth = width; }
		public void setHeight(int height) { mHeight = height; }
		public void setSaveTo(String saveto) { mSaveTo = saveto; }
		private String mPath;
		private int mQuality;
		private int mWidth;
		private int mHeight;
		private String mSaveTo;

		public void operation() {
			MonitorCommandGetThumbnail monitor = (MonitorCommandGetThumbnail) getOperateMonitor();
			String errorcode = null;
			String errorname = null;
			boolean ok = false;
			BaiduPCSClient api = new BaiduPCSClient();
			if ( HiCloud.getToken() == null && monitor != null ) {
				monitor.setSuccess(ok);
				monitor.setErrorCode("3000");
				monitor.setErrorName("null token");
			}
			else {
				api.setAccessToken(HiCloud.getToken().token);
				api.setMaxRequestRetriesNumber(1);
				PCSThumbnailResponse ret = api.thumbnail(mPath, mWidth, mHeight, mQuality);
				ok =  ( ret.status.errorCode == 0 ) ? true : false;
				errorcode = Integer.toString(ret.status.errorCode);
				errorname = ret.status.message;
				if ( ok ) {
					Bitmap bitmap = ret.bitmap;
					// The bitmap is written only when both it and a save path exist; the parent
					// folder is created first.
					if ( bitmap != null && mSaveTo != null ) {
						File file = new File(mSaveTo);
						File parentFile = file.getParentFile();
						if (!parentFile.exists()) {
							parentFile.mkdirs();
						}
						int count = 20;
						while (count > 0 && !parentFile.exists()) {
							count--;
						}
						try {
							FileOutputStream ostream = new FileOutputStream(file);
							if ( ostream != null ) {
								// Written as PNG, a lossless format, so the quality value passed
								// has no effect on the output.
								bitmap.compress(CompressFormat.PNG, 90, ostream);
							}
							ostream.close();
						}
						catch (Exception e) {
							LOG("bitmap dump to file fail");
							// A write failure reports failure even though the server call
							// succeeded.
							ok = false;
						}
					}
				}
				LOG("command execute thumbnail complete, success = " + ok + ", errorcode = " + errorcode + ", errorname = " + errorname);
				// Only success is reported; the error code and name stay unset on the monitor.
				if ( monitor != null ) {
					monitor.setSuccess(ok);
				}
			}
		}
	}

	public class CommandReloadZombieFileTransferTask extends CommandFileOp {
		public CommandReloadZombieFileTransferTask() { }

		/**
		 * Needs a token to build the file client; once the client exists, listeners are reattached
		 * and pending tasks restarted.
		 */
		public void operation() {
			if ( HiCloud.getToken() == null ) {
				LOG("internal error");
			}
			else {
				createPCSClient();
				if ( mBaiduPCSFileClient == null )
					LOG("null baidu PCS file client");
				else
					loadPersistence();
			}
		}
	}
	
	private class CommandMaker {
		/**
		 * Maps each type to its command class. Backup uploads and downloads reuse the ordinary
		 * upload and download classes and differ only in the queue that dispatch picks. Each
		 * command gets a new persistent id and starts in state 0.
		 */
		public Command make(CommandType type) {
			Command cmd = null;
			if ( type == CommandType.TYPE_FILE_DIR_BROWSE )
				cmd = new CommandFileDirBrowser();
			else if ( type == CommandType.TYPE_FILE_REMOVE )
				cmd = new CommandFileRemove();
			else if ( type == CommandType.TYPE_FILE_UPLOAD )
				cmd = new CommandFileUpload();
			else if ( type == CommandType.TYPE_FILE_DOWNLOAD )
				cmd = new CommandFileDownload();
			else if ( type == CommandType.TYPE_FILE_MKDIR )
				cmd = new CommandFileMkdir();
			else if ( type == CommandType.TYPE_FILE_MOVE_OR_COPY )
				cmd = new CommandOperateCloudContent();
			else if ( type == CommandType.TYPE_FILE_FS_CAPACITY )
				cmd = new CommandObtainCapacity();
			else if ( type == CommandType.TYPE_FILE_EDIT_CLOUD_CONTENT )
				cmd = new CommandEditCloudContent();
			else if ( type == CommandType.TYPE_FILE_GET_THUMBNAIL )
				cmd = new CommandGetThumbnail();
			else if ( type == CommandType.TYPE_BACKUP_FILE_UPLOAD )
				cmd = new CommandFileUpload();
			else if ( type == CommandType.TYPE_BACKUP_FILE_DOWNLOAD )
				cmd = new CommandFileDownload();
			else if ( type == CommandType.TYPE_FILE_DIR_REFRESH )
				cmd = new CommandDirRefresh();
			else if ( type == CommandType.TYPE_FILE_UPLOAD_EX )
				cmd = new CommandFileUploadEx();
			else if ( type == CommandType.TYPE_FILE_DOWNLOAD_EX )
				cmd = new CommandFileDownloadEx();
			else if ( type == CommandType.TYPE_FILE_RELOAD_ZOMBIE_FILE_TRANSFER_TASK )
				cmd = new CommandReloadZombieFileTransferTask();
			
			cmd.setId(getUniqueID());
			cmd.setType(type);
			cmd.setState(0);
			return cmd;
		}
		public int getUniqueID() {
			return getGlobalCmdIdAndIncrementIt();
		}
	}

	/**
	 * Queue of waiting commands plus a list of commands being run. Every access goes through mLock.
	 */
	private class SyncBuffer {
		/**
		 * Commands waiting to run, oldest first.
		 */
		private ArrayList<Command> mBuffer;
		/**
		 * Commands taken by a worker and not yet reported done; cancel looks here to mark running
		 * commands.
		 */
		private ArrayList<Command> mRunningBuffer;
		private Object mLock;
		private String mName;

		public SyncBuffer(String name) {
			mBuffer = new ArrayList<Command>();
			mRunningBuffer = new ArrayList<Command>();
			mLock = new Object();
			mName = name;
		}

		/**
		 * Blocks until a command arrives, then moves the oldest one to the running list.
		 * Interrupts are swallowed and the wait resumes.
		 */
		public Command pop() {
			synchronized(mLock) {
				while ( mBuffer.size() == 0 ) {
					try {
						mLock.wait();
					}
					catch (InterruptedException e) { }
				}
				Command cmd = mBuffer.remove(0);
				mRunningBuffer.add(cmd);
				return cmd;
			}
		}

		/**
		 * notify wakes one waiting worker, which matches the one command added per push.
		 */
		public void push(Command cmd) {
			synchronized(mLock) {
				mBuffer.add(cmd);
				mLock.notify();
			}
		}

		/**
		 * Called by the worker after process() returns; removes only the first running command
		 * with that id.
		 */
		public void done(int id) {
			synchronized(mLock) {
				for ( int i = 0 ; i < mRunningBuffer.size() ; i ++ ) {
					if ( mRunningBuffer.get(i).id() == id ) {
						mRunningBuffer.remove(i);
						break;
					}
				}
			}
		}

		/**
		 * Returns 0 when the command is running; it is only marked cancelled and must notice state
		 * 3 itself. Returns 1 when it was still waiting and is removed unrun, and 2 when no
		 * command has that id.
		 */
		public int cancel(int id) {
			LOG("cancel() routine was called, id = " + id);
			synchronized(mLock) {
				for ( int i = 0 ; i < mRunningBuffer.size() ; i ++ ) {
					Command cmd = mRunningBuffer.get(i);
					if ( cmd.id() == id ) {
						cmd.setState(3);
						return 0;
					}
				}
				for ( int i = 0 ; i < mBuffer.size() ; i ++ ) {
					Command cmd = mBuffer.get(i);
					if ( cmd.id() == id ) {
						mBuffer.remove(i);
						return 1;
					}
				}
				return 2;
			}
		}

		/**
		 * Running commands are marked cancelled, and waiting ones are dropped unrun, so their
		 * monitors get no callbacks.
		 */
		public void cancel_all() {
			LOG("cancel_call() routine was called");
			synchronized(mLock) {
				for ( int i = 0 ; i < mRunningBuffer.size() ; i ++ ) {
					mRunningBuffer.get(i).setState(3);
				}
				mBuffer.clear();
			}
		}

		private void LOG(String message) {
			Utility.d("CDS", "[" + mName + "] " + message);
		}
	};

	private class Worker implements Runnable {
		private SyncBuffer mSyncBuffer;
		private String mName;

		public Worker(SyncBuffer sb, String name) {
			mSyncBuffer = sb;
			mName = name;
		}

		@Override
		public void run() {
			// Loops forever. Each command is popped, tagged with this worker's name, run, and then
			// removed from the running list; the 100 ms sleep spaces out consecutive commands.
			while ( true ) {
				LOG("stand by ...");
				Command cmd = mSyncBuffer.pop();
				cmd.setOperator(mName);
				LOG("working ...");
				cmd.process();
				LOG("done.");
				mSyncBuffer.done(cmd.id());
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) { }
			}
		}

		private void LOG(String message) {
			Utility.d("CDS", "[" + mName + "] " + message);
		}
	};

	private SyncBuffer[] mSB;
	private Worker[] mWorker;
	private Thread[] mThread;
	private CommandMaker mCommandMaker;
	/**
	 * Shared clients for background transfers, built by createPCSClient and cleared by
	 * destroyPCSClient.
	 */
	BaiduPCSClient mBaiduPCSClient;
	BaiduPCSFileClient mBaiduPCSFileClient;
	/**
	 * Task-manager handlers assigned by other classes; they receive MSG_REFRESH and
	 * MSG_DELETE_ALL_DONE_TASKS.
	 */
	public Handler mTaskMgrDownloadHandler;
	public Handler mTaskMgrUploadHandler;
	public static final int MSG_REFRESH = 0;
	public static final int MSG_DELETE_ALL_DONE_TASKS = 1;

	// transfer task lists.
	public BaiduFileDownloadAdapter mFileDownloadAdapter = null;
	public BaiduFileUploadAdapter mFileUploadAdapter = null;
	/**
	 * The list the download adapter shows; the Done and Other lists are scratch space used to
	 * order it.
	 */
	private List<BaiduPCSFileTransferTask> mDownloadDataSet = new ArrayList<BaiduPCSFileTransferTask>();
	private List<BaiduPCSFileTransferTask> mDownloadDataSetDone = new ArrayList<BaiduPCSFileTransferTask>();
	private List<BaiduPCSFileTransferTask> mDownloadDataSetOther = new ArrayList<BaiduPCSFileTransferTask>();
	private List<BaiduPCSFileTransferTask> mUploadDataSet = new ArrayList<BaiduPCSFileTransferTask>();
	private List<BaiduPCSFileTransferTask> mUploadDataSetDone = new ArrayList<BaiduPCSFileTransferTask>();
	private List<BaiduPCSFileTransferTask> mUploadDataSetOther = new ArrayList<BaiduPCSFileTransferTask>();

	/**
	 * Shared by every download task created or reloaded here.
	 */
	private BaiduPCSFileTaskListener mFileDownloadTaskListener = new BaiduPCSFileTaskListener() {
		public long progressInterval() {
			return 1000;
		}

		@Override
		public void onStatus(BaiduPCSFileTransferTask transferTask, int errorCode, String errorMsg) {
			final String fileName = transferTask.getFileName();
			final long taskid = transferTask.getmTaskId();
			LOG("----FileTaskListener::onStatus---- filename = " + fileName + ", taskid = " + taskid + ", errorcode = " + errorCode + ", msg = " + errorMsg);
			// The list is refreshed on every status change, before the success or error handling.
			notifyRefreshDownloadList();
			if (errorCode == 0) {
				LOG("download completed! file = " + transferTask.getFilePath());
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(transferTask.getFilePath())));
				mContext.sendBroadcast(intent);
				Intent downloadcompleted = new Intent("com.zalmevik.cloud.downloadcompled");
				mContext.sendBroadcast(downloadcompleted);
			}
			else {
				// Errors raise a notification that opens the download page.
				sendNotification(fileName, errorCode, errorMsg, TaskManagerFr.TASK_TYPE_DOWNLOAD);
			}
		}

		@Override
		public void onProgress(BaiduPCSFileTransferTask transferTask, long current, long total) {
			final String fileName = transferTask.getFileName();
			final long taskid = transferTask.getmTaskId();
			LOG("----FileTaskListener::onProgress---- filename = " + fileName + ", taskid = " + taskid + ", current = " + current + ", total = " + total);
			// Each progress callback posts a refresh message to the download page.
			notifyRefreshDownloadList();
		}
	};

	private BaiduPCSFileTaskListener mFileUploadTaskListener = new BaiduPCSFileTaskListener() {
		public long progressInterval() {
			return 1000;
		}

		@Override
		public void onStatus(BaiduPCSFileTransferTask transferTask, int errorCode, String errorMsg) {
			final String fileName = transferTask.getFileName();
			final long taskid = transferTask.getmTaskId();
			LOG("----FileTaskListener::onStatus---- filename = " + fileName + ", taskid = " + taskid + ", errorcode = " + errorCode + ", msg = " + errorMsg);
			if ( errorCode == 0 ) {
				LOG("upload completed! file = " + transferTask.getmRemotePath());
				// A finished upload changes the remote folder, so its parent is marked modified.
				addToModifiedCache(getPath(transferTask.getmRemotePath()));
			}
			else {
				// Errors raise a notification that opens the upload page.
				sendNotification(fileName, errorCode, errorMsg, TaskManagerFr.TASK_TYPE_UPLOAD);
			}
			// Unlike the download listener, this one refreshes after the result handling.
			notifyRefreshUploadList();
		}

		@Override
		public void onProgress(BaiduPCSFileTransferTask transferTask, long current, long total) {
			final String fileName = transferTask.getFileName();
			final long taskid = transferTask.getmTaskId();
			LOG("----FileTaskListener::onProgress---- filename = " + fileName + ", taskid = " + taskid + ", current = " + current + ", total = " + total);
			notifyRefreshUploadList();
		}
	};
}
