/*
 * Keeps a local backup cache and a cloud store in step through a CloudFSAgent. Cloud operations
 * are first appended, one entry per line, to queue files under the backup root (UPFIL, MKDIR,
 * DELOBJ, DELDIR), and only then sent to the agent. The remove* methods strip an entry once its
 * operation is reported done, and cacheSync replays whatever is left on a background thread.
 * cacheSync also creates local dirs, each marked with a TBD flag file, for cloud dirs missing
 * locally, and syncDir later downloads their files and clears the flag. Results reach callers as
 * handler messages through a CloudNotify. Queue edits are synchronized on the single instance so
 * appends and rewrites never interleave.
 */
package com.zalmevik.cloud.backup;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.util.Log;

import com.zalmevik.cloud.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class BackupFilesManager {

    private final static String TAG = "BackupFilesManager";
    
    private static BackupFilesManager mInstance;
    /**
     * Static, but assigned only in the private constructor, so it is set once getInstance has run
     * for the first time.
     */
    private static CloudFSAgent mcloud;

    private BackupFilesManager() {
        mcloud = new CloudFSAgent(this);
    }

    /**
     * Creates the single instance lazily on the first call; every later call returns that same
     * object and its agent.
     */
    public static BackupFilesManager getInstance() {
        Utility.d(TAG, "getInstance");
        if (mInstance == null) {
            mInstance = new BackupFilesManager();
        }
        return mInstance;
    }

    /*add tbd file before upload */
    public void uploadFile(String filename) {
        Utility.d(TAG, "uploagfile: "+filename);
		// add upfil tbd file;
        addTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR+"/UPFIL", filename);
        // The entry is queued before the request, so it stays in UPFIL until removeUPFileInfo
        // strips it, and cacheSync re-sends any upload that is still listed.
        mcloud.uploadFile(filename);
    }

    public void deleteDir(String dirname) {
        Utility.d(TAG, "delete dir, cache and cloud: "+dirname);
        // The cloud delete is requested first; the local tree is removed only if it exists here,
        // so a dir that is only on the cloud is still deleted there.
        mcloud.deleteDir(dirname);
        File dir = new File(dirname);
        if (dir == null || !dir.exists()){
          return;
        }
        deleteDir(dir);
        return;
    }

    public void deleteFile(String filename) {
        Utility.d(TAG, "delete file, cache and cloud: "+filename);
        // As with deleteDir, the cloud delete is requested whether or not a local copy exists.
        mcloud.deleteFile(filename);
        File file = new File(filename);
        if (file == null || !file.exists()) 
          return;
        file.delete();
    }

    public boolean makeDir(String dirname) {
        Utility.d(TAG, "makedir local: "+dirname);
        File dir = new File(dirname);
        // A dir that already exists locally skips the local step but still has the cloud mkdir
        // queued and sent, so calling again requests it again on the cloud.
        if (dir == null || dir.exists()) {
            Utility.d(TAG, "makedir cloud: "+dirname);
            // add mkdir tbd before the request, so a quick reply finds the entry to remove
            addTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR+"/MKDIR", dirname);
            mcloud.makeDir(dirname);
            return true;
        }

        // If the local dirs cannot be made, nothing is queued or sent to the cloud and false is
        // returned.
        if (!dir.mkdirs()) {
            Utility.e(TAG, "can't make dir local: "+dirname);
            return false;
        }
        
        Utility.d(TAG, "makedir cloud: "+dirname);
        // add mkdir tbd before the request, so a quick reply finds the entry to remove
        addTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR+"/MKDIR", dirname);
        mcloud.makeDir(dirname);
        return true;
    }

    /*
     * Replays the pending DELOBJ, DELDIR, MKDIR and UPFIL tbd files, then
     * creates local dirs (with a TBD flag) for cloud dirs missing locally.
     */
    public Object cacheSync(String dirname, final CloudNotify cn) {
        // Returns null on every path; the real result reaches cn later as its event or failevent
        // message, including failures that happen before the thread starts.
        Utility.d(TAG, "cacheSync: "+dirname);
        final File localdir = new File(dirname);
        
        // if null mkdir
        if (!localdir.exists()) {
            Utility.d(TAG, "make local dir.");
            // Creates the cache root and any missing parents; on failure the caller gets failevent
            // and no sync is attempted.
            if (!localdir.mkdirs()) {
                Utility.e(TAG, "make local dir failure.");
                return notifyClient(cn, false);
            }
        }

        // delete the UPFILu tbd file
        File pendingUploads = new File(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR + "/UPFILu");
        // Any UPFILu file under the backup root is removed at the start of every sync.
        if (pendingUploads.exists()) {
            pendingUploads.delete();
        }

        // add TBD(top) file, indicate that still being synchronized.
        File tbdflag = new File(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR + "/TBD");
        try{
            // The top TBD flag is created before the network check and is deleted only at the end
            // of a full pass, so an early return leaves it in place; a failure to create it is
            // only logged.
            tbdflag.createNewFile();
        }catch(IOException e) {
            Utility.e(TAG, "create flag file fail");
            e.printStackTrace();
        }

        // network is up ?
        if (!networkIsUp()) {
            Utility.d(TAG, "network is down");
            // A down network ends the call here with failevent, leaving the top TBD flag set.
            return notifyClient(cn, false);
        }
        
        // start thread to do sync
        new Thread(new Runnable() {
            @Override
            public void run() { 
                // Runs on a new thread; cacheSync has already returned by the time this work is
                // done.
                Utility.d(TAG, "Start to sync cloud data");
                // get backup root id;
                if (mcloud.getBackupRoot() == null) {
                    // Without a backup root nothing is replayed and the caller gets failevent.
                    Utility.e(TAG, "can't get backup root id");
                    notifyClient(cn, false);
                    return;
                }

                // do TBD file
                doTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR + "/DELOBJ");
                doTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR + "/DELDIR");
                doTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR + "/MKDIR");
                doTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR + "/UPFIL");

                //compare local and cloud files info
                String[] cloudDirnames = mcloud.getBackupDirInfo();
                if (cloudDirnames == null) {
                    // A missing cloud listing is still reported as success, but the top TBD flag
                    // is left in place.
                    Utility.e(TAG, "cloud backup info is null");
                    // task end, so notify client
                    notifyClient(cn, true);
                    return;
                }
                for (String name : cloudDirnames) {
                    Utility.d(TAG, "cloud dir name: " + name);
                }
                String localDirnames = null;
                File[] localDirs = localdir.listFiles();
                if (localDirs == null) {
                    Utility.e(TAG, "mLocalDirs is null ");
                } else {
                    Utility.d(TAG, "mLocalDirs contain dirs : " + localDirs.length);
                    for (File ld : localDirs) {
                        // Local entries are joined into one string, so the later check is a
                        // substring test; e.g. a local "/root/photos2" makes a cloud "/photos"
                        // count as already present.
                        localDirnames += ld.toString();
                    }
                }
                Utility.d(TAG, "mLocalDirnames: " + localDirnames);
                for (String cloud : cloudDirnames) {
                    Utility.d(TAG, "cloud:"+cloud);
                    // Skips null or empty names and any name that does not start with the cloud
                    // root prefix.
                    if (cloud == null || cloud == "" || !(cloud.startsWith(CloudFSAgent.BACKUP_CLOUD_ROOT)) ) {
                        Utility.e(TAG, "cloud dir name is null");
                        continue;
                    }
                        
                    // Strips the cloud prefix so the rest can be joined to the local root, e.g.
                    // BACKUP_CLOUD_ROOT + "/photos" becomes "/photos" and maps to dirname +
                    // "/photos".
                    cloud = cloud.substring(CloudFSAgent.BACKUP_CLOUD_ROOT.length());
                        
                    if (localDirnames != null && localDirnames.contains(cloud)) {
                        continue;
                    }

                    // make local dir and add tbd flag
                    File file = new File(dirname + cloud);
                    // Canonical paths resolve ".." and links, so a cloud name such as "/../x"
                    // cannot create a dir outside the cache root.
                    if (!isWithinDir(localdir, file)) {
                        Utility.e(TAG, "cloud dir name out of backup dir: " + cloud);
                        continue;
                    }
                    Utility.d(TAG, "make dir: " + file.toString());
                    // Makes one level only, and its result is not checked before the flag is
                    // written.
                    file.mkdir();
                    // The per-dir TBD flag marks the new dir as not yet downloaded; syncDir
                    // deletes it once every file is fetched.
                    file = new File(dirname + "/" + cloud + "/" + "TBD");
                    try {
                        Utility.d(TAG, "make TBD flag: " + file.toString());
                        file.createNewFile();
                    } catch(IOException e) {
                        e.printStackTrace();                
                        // Failing to write a flag ends the whole sync with failevent, leaving the
                        // top TBD flag set.
                        notifyClient(cn, false);
                        return;
                    } 
                }

                // delete cache TBD flag
                File tbdflag = new File(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR +"/TBD");
                // A failed delete is only logged; the caller is still told the sync succeeded.
                if (!tbdflag.delete()) {
                    Utility.e(TAG, "delete flag file fail");
                }

                // notify sync result
                notifyClient(cn, true);
                
                Utility.d(TAG, "sync cache thread exit");
            }
        }).start();

        Utility.d(TAG, "cacheSync call end, thread is running...");
        return null;
    }

    /*
     * remove tbd file informaiton
     */
    
    public void removeDelObjId(String id, String type) {
        // Entries are matched by substring in delTBDFile, so the id need only occur in the stored
        // line.
        Utility.d(TAG, "removeObjdectId : " + id);
        // TYPE_FILE selects the object queue; any other value selects the directory queue.
        if (type.equals(CloudFSAgent.TYPE_FILE)) 
          delTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR+"/DELOBJ", id);
        else  
          delTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR+"/DELDIR", id);
    }

    public void removeMKDirInfo(String dirname) {
        Utility.d(TAG, "removeMKDirInfo : " + dirname);
        delTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR+"/MKDIR", dirname);
    }

    public void removeUPFileInfo(String filename) {
        Utility.d(TAG, "removeUPFileTBD : "+filename);
        delTBDFile(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR+"/UPFIL", filename);
    }

    void removeDLFilInfo(String filename) {
        Utility.d(TAG, "removeDLFilInfo "+filename);
        File file = new File(filename);
        // The per-dir flag sits in the file's parent dir, e.g. "/a/b/c.txt" edits "/a/b/TBD".
        String tbd = file.getParent(); 
        tbd += "/TBD";
        delTBDFile(tbd, filename);
    }

    /*
     * cancel the running cloud sync
     */
    void syncCancel() {
        Utility.d(TAG, "syncCancel");
        // Sets the agent's cancel flag; syncDir clears it again when it finishes.
        mcloud.setCancel(true);
    }

    // sync dir, wait indicate whether is synchronous 
    boolean syncDir(File dir, boolean wait, CloudNotify cn) {
        // Lists the dir on the cloud, downloads every cloud file whose name is absent locally, and
        // returns true only when nothing is left pending, in which case the dir's TBD flag is
        // removed.
        Utility.d(TAG, "syncDir: "+dir);
        boolean find = false;
        boolean downloadflag = false;
        // get file info from cloud
        String[] cloud_fnames = mcloud.getDirInfo(dir.toString(), cn);
        if (cloud_fnames == null) {
            Utility.e(TAG, "getDirInfo return null");
            return false;
        }
        
        // get file names from local cache
        String[] local_fnames = dir.list();

        // compare cloud and local file name, in order to download the miss files
        for (String cfname : cloud_fnames) {
            find = false;
            // Cloud entries may carry a path, so only the last path component is compared with the
            // local names.
            File file = new File(cfname);
            String fname = file.getName();
            for (String lfname : local_fnames) {
                if (lfname.equals(fname)) {
                    find = true;
                    break;
                }
            }
            if (!find) {
              Utility.d(TAG, "download file: "+cfname);
              // A missing file leaves the dir pending if its download fails or if wait is false,
              // because an asynchronous download has not finished yet; e.g. wait=false with one
              // missing file returns false and keeps TBD.
              if(!mcloud.downloadFile(dir.toString(), cfname, wait) || !wait)
                    downloadflag = true;
            }
        }

        if (!downloadflag) {
            // delete tbd log in this dir
            File file = new File(dir.toString() + "/TBD");
            if (!file.delete()) {
                Utility.e(TAG, "can't delete TBD file");
            }
        }
        
        Utility.d(TAG, "syncDir end");
        // A cancel that stopped the downloads is used up with this sync, not left for the next.
        mcloud.setCancel(false);
        return !downloadflag;
    }
    
    /*
     * check network is up
     */
    private boolean networkIsUp() {
        // Reads the ConnectivityManager held statically by the activity, so that activity must
        // have set it before a sync.
        Utility.d(TAG, "networkIsUp");
        if (MainBackUpActivityFR.conMan == null) {
            Utility.e(TAG, "conMan is null");
            return false;
        }
        
        // CONNECTING counts as up as well as CONNECTED. A device without one of the networks has
        // no info for it.
        NetworkInfo mobileInfo = MainBackUpActivityFR.conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = MainBackUpActivityFR.conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
        NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
        Utility.d(TAG, "3G : "+mobile+" wifi : "+wifi);
        // Mobile is checked first, but either network connected or connecting is enough.
        if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
            return true;
        } else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING){
            return true;
        } else {
            return false;
        }
    }

    private static boolean isWithinDir(File base, File target) {
        // Equal paths count as inside; the separator added to the prefix stops "/data/backup2"
        // from matching a base of "/data/backup". Any IOException reports the target as outside.
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.equals(basePath)) {
                return true;
            }
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Depth-first recursive delete; the results of child deletes are ignored, so the return value
     * is only whether the dir itself went, which fails if any child remained.
     */
    private boolean deleteDir(File dir) { 
        boolean success = false; 
        Log.d(TAG, "delete dir=" + dir.getPath()); 
        if (dir== null || !dir.exists() || !dir.isDirectory()) { 
          Log.e(TAG, "Error: dir is " + dir); 
          return success; 
        } 
        File[] childFiles= dir.listFiles(); 
        for (File file : childFiles) { 
          if (file.isFile()) { 
            file.delete(); 
          } 
          else if (file.isDirectory()) { 
            deleteDir(file); 
          } 
        } 
        return dir.delete(); 
    } 
    
    /*
     * notify the caller of the return result
     */
    private Object notifyClient(final CloudNotify cn, boolean result) {
        // Sends event on success or failevent on failure to the caller's handler; with no
        // CloudNotify nothing is sent. It returns null so callers can write "return
        // notifyClient(...)".
        Utility.d(TAG, "notifyClient "+result);
        Message msg = null;
        if (cn == null) 
          return null;
        synchronized (cn.mHandler) {
            if (result) {
                msg = cn.mHandler.obtainMessage(cn.event);
            } else {
                msg = cn.mHandler.obtainMessage(cn.failevent);
            }
            cn.mHandler.sendMessage(msg);
        }
        return null;
    }
    
    /*
     * operate tbd file(delete or add).
     */
    synchronized void addTBDFile(String fname, String fileInfo) {
        // Opens the queue in append mode, creating it if absent, and adds the entry plus a
        // newline; duplicates are not checked, and write errors are only printed.
        Utility.d(TAG, "addTBDFile: "+fname+" "+fileInfo);
        // save to cache
        try{
            FileOutputStream tbd = new FileOutputStream(fname, true);
            tbd.write(fileInfo.getBytes());
            tbd.write("\n".getBytes());
            tbd.close();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the whole queue, drops every line that contains filename as a substring, and rewrites
     * the rest; if no line matches, the file is left untouched.
     */
    private synchronized void delTBDFile(String fname, String filename) {
        Utility.d(TAG, "delTBDFile: "+fname+" "+filename);
        // read tbd file
        boolean flag = false;
        StringBuilder msg = new StringBuilder();
        try {
            FileInputStream tbd = new FileInputStream(fname);
            InputStreamReader reader = new InputStreamReader(tbd);
            char[] buffer = new char[1024];
            // Reads in 1024-char chunks while the reader reports data ready, building the full
            // text in msg.
            while (reader.ready()) {
                msg.append(buffer, 0, reader.read(buffer,0,1024));
            }
            reader.close();
            tbd.close();
        } catch(FileNotFoundException e) {
            Utility.d(TAG, "no TBD file: "+fname);
            e.printStackTrace();
            return;
        } catch(IOException e) {
            e.printStackTrace();
            return;
        }
        
        // find flag, then del the fileInfo
        String[] files = msg.toString().split("\n");

        msg = new StringBuilder();
        for (String file : files) {
            Utility.d(TAG, "file/dir name: "+file);
            if (file.contains(filename)) {
                flag = true;
            } else {
                Utility.d(TAG, "append file: "+file);
                msg.append(file+"\n");
            }
        }

        if (!flag) {
            Utility.d(TAG, "no fund file info : "+filename);
            return;
        }

        // re write to tbd file
        try {
           FileOutputStream tbd = new FileOutputStream(fname);
           tbd.write(msg.toString().getBytes());
           tbd.close();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch(IOException e) {
            e.printStackTrace();
            return;
        }

        // A queue left with under 10 characters is deleted instead of kept; e.g. removing the only
        // entry leaves "" (length 0), so the file goes.
        if (msg.toString().length() >= 10) {
            return;
        }

        // delete the file
        File file = new File(fname);
        if (file.delete()) {
            Utility.d(TAG, "del file ok: "+fname);
        } else {
            Utility.e(TAG, "del file fail: "+fname);
        }
    }    

    /*
     * dothe tbd files task
     */
    void doTBDFile(String fname) {
        // Re-sends each queued entry to the agent; the file itself is not changed here, so an
        // entry persists until its remove* callback runs.
        Utility.d(TAG, "doTBDFile "+fname);
        // read tbd file
        File queueFile = new File(fname);
        if (!queueFile.exists()) {
            return;
        }
        
        StringBuilder msg = new StringBuilder();
        try {
            FileInputStream tbd = new FileInputStream(fname);
            InputStreamReader reader = new InputStreamReader(tbd);
            char[] buffer = new char[1024];
            while (reader.ready()) {
                msg.append(buffer, 0, reader.read(buffer,0,1024));
            }
            reader.close();
            tbd.close();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch(IOException e) {
            e.printStackTrace();
            return;
        }

        // commit operations to cloud
        String[] files = msg.toString().split("\n");
        for (String file : files) {
            Utility.d(TAG, "file/dir name: "+file);
            // Blank lines and entries shorter than 2 characters are skipped with a warning.
            if (file.equals("") || file.length() < 2) {
                Utility.w(TAG, "invalid file: "+file);
                continue;
            }
            
            // The operation is chosen from the queue file's path.
            if (fname.contains("/DELOBJ")) {
                // Entries in this queue are removed by removeDelObjId with TYPE_FILE, and those
                // from DELDIR with any other type.
                mcloud.deleteObject(file, CloudFSAgent.TYPE_FILE);
            } else if (fname.contains("/DELDIR")) {
                mcloud.deleteObject(file, CloudFSAgent.TYPE_DIR);
            } else if (fname.contains("/MKDIR")) {
                mcloud.makeDir(file);
            } else if (fname.contains("/UPFIL")) {
                mcloud.uploadFile(file);
            } else {
                Utility.e(TAG, "error file type");
                continue;
            }
        }
    }

    public boolean getBackupRoot() {
    	// True when the agent can resolve the backup root, the same check cacheSync makes before
    	// replaying.
    	Utility.d(TAG, "getBackupRoot");
    	if(null == mcloud.getBackupRoot()){
    		return false;
    	}
    	return true;
    }
}
