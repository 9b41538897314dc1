/*
 * Serves as the process-wide Application. onCreate initializes the gallery, Picasa, user and data
 * controllers, stores the application context in a static field and registers a receiver for the
 * download-complete broadcast. Static methods then use that context for the first-launch
 * preference and for a login token that is cached in memory and backed by the Operations table.
 * Lazily created DataManager, ThreadPool and ImageCacheService instances are handed out per
 * instance, while static lists and flags hold search results and exit requests shared between
 * screens.
 */
package com.zalmevik.cloud;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.login.UserController;
import com.zalmevik.cloud.space.local.app.LocalGalleryApp;
import com.zalmevik.cloud.space.local.utils.CloudGalleryUtils;
import com.zalmevik.cloud.space.local.utils.PicasaSource;
import com.zalmevik.cloud.space.local.utils.ThreadPool;
import com.zalmevik.cloud.space.local.utils.data.DataManager;
import com.zalmevik.cloud.space.local.utils.data.ImageCacheService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is the extension of Android Application class, which holds app-level global state
 * such as the login token, the first-launch flag and cached search results.
 */
public class HiCloud extends Application implements LocalGalleryApp {
    public static final boolean HISENSE_ACCOUNT = true;
    public static final String mbRootPath = "/apps/海信手机云";
    private static TokenInfo mToken = null;
    public static final Object mLock = new Object();
    /**
     * Set in onCreate. Every static method that reads preferences or the database depends on it,
     * so calling one earlier either does nothing (the token methods) or dereferences null (the
     * first-launch methods).
     */
    private static Context mContext = null;
    /**
     * The column order here fixes the cursor indices in getTokenFromDB: 0 is the token content, 1
     * the user name, 2 the expiry.
     */
    private static final String[] OPERATION_PROJECTION = new String[] {
        ConstCloudDB.Operations.TOKEN_CONTENT, ConstCloudDB.Operations.TOKEN_USERNAME,
        ConstCloudDB.Operations.TOKEN_EXPIRESTIME
    };
    public static ArrayList<HashMap<String, Object>> applicationInfoListItem = new ArrayList<HashMap<String, Object>>();

    public static ArrayList<HashMap<String, Object>> docInfoListItem = new ArrayList<HashMap<String, Object>>();

    public static boolean EXIT_APK_SEARCH = false;

    public static boolean EXIT_DOC_SEARCH = false;

    public static int SDCARD = 0;

    public static int PHONE = 0;

    public static boolean hasShowLaunchImg = false;

    private ThreadPool mThreadPool;

    private DataManager mDataManager;

    private ImageCacheService mImageCacheService;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a completed download both cached search lists are replaced with new empty lists
            // rather than cleared, so any screen still holding an old list reference keeps its old
            // contents.
            if (intent.getAction().equals("com.zalmevik.cloud.downloadcompled")) {
                applicationInfoListItem = new ArrayList<HashMap<String, Object>>();
                docInfoListItem = new ArrayList<HashMap<String, Object>>();
            }
        }
    };
   
    @Override
    public void onCreate() {
        super.onCreate();
        CloudGalleryUtils.initialize(this);
        PicasaSource.initialize(this);
        UserController.initialize(this);
        mContext = getApplicationContext();
        Controller.initialize(this, Controller.DataFetchMode.FAST_MODE);
        Controller.instance().reset();
        registerReceiver(mReceiver, new IntentFilter("com.zalmevik.cloud.downloadcompled"));
    }

    /**
     * Synchronized so that concurrent first callers create only one DataManager; its source map is
     * initialized before the instance is returned.
     */
    public synchronized DataManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
            mDataManager.initializeSourceMap();
        }
        return mDataManager;
    }

    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    public Context getAndroidContext() {
        return this;
    }

    public synchronized ImageCacheService getImageCacheService() {
        if (mImageCacheService == null) {
            mImageCacheService = new ImageCacheService(getAndroidContext());
        }
        return mImageCacheService;
    }
    public static void setIsFirstLaunch(boolean isFirstLaunch){
    	SharedPreferences preference = mContext.getSharedPreferences("firstlaunch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = preference.edit();
		editor.putBoolean("first", isFirstLaunch);
		editor.commit();
    }
    
    public static boolean getIsFirstLaunch(){
    	return mContext.getSharedPreferences("firstlaunch", Context.MODE_PRIVATE).getBoolean("first", true);
    }
    
    public static void setToken(TokenInfo token) {
        mToken = token;
        saveTokenToDB(token);
    } 
    
    /**
     * The database is read only while the cached token is null; if no stored token exists, null is
     * returned and the next call queries again.
     */
    public static TokenInfo getToken() {
        if (null == mToken) {
            mToken = getTokenFromDB();
        }
        return mToken;
    }

    /**
     * A null token is stored as empty strings, which getTokenFromDB reads back as no token. The
     * write is an update of the row with _id 1 only, and the expiry is saved as text; for example,
     * 3600 becomes "3600". Without a context nothing is written.
     */
    public static void saveTokenToDB(TokenInfo token) {
        if (mContext != null) {
            ContentResolver cr = mContext.getContentResolver();
            ContentValues cv = new ContentValues();
            if (token != null) {
                cv.put(ConstCloudDB.Operations.TOKEN_CONTENT, token.token);
                cv.put(ConstCloudDB.Operations.TOKEN_USERNAME, token.username);
                cv.put(ConstCloudDB.Operations.TOKEN_EXPIRESTIME,
                        Long.toString(token.tokenExpireTime));
            } else {
                cv.put(ConstCloudDB.Operations.TOKEN_CONTENT, "");
                cv.put(ConstCloudDB.Operations.TOKEN_USERNAME, "");
                cv.put(ConstCloudDB.Operations.TOKEN_EXPIRESTIME, "");
            }
            String whereClause = "_id=?";
            String[] argsClause = new String[] {
                String.valueOf(1)
            };
            cr.update(ConstCloudDB.Operations.CONTENT_URI, cv, whereClause, argsClause);
        }
    }

    /**
     * Only the first row the provider returns is read. A null or empty token yields null, and a
     * null or empty expiry leaves tokenExpireTime at 0. Otherwise the expiry text is parsed back
     * to a long, so a non-numeric value throws NumberFormatException.
     */
    public static TokenInfo getTokenFromDB() {
        TokenInfo tokenInfo = null;
        if (mContext != null) {
            ContentResolver cr = mContext.getContentResolver();
            Cursor cursor = cr.query(ConstCloudDB.Operations.CONTENT_URI, OPERATION_PROJECTION,
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String tokenString = cursor.getString(0);
                    String userNameString = cursor.getString(1);
                    String expireInString = cursor.getString(2);
                    if (tokenString != null && tokenString.length() != 0) {
                        tokenInfo = new TokenInfo();
                        tokenInfo.token = tokenString;
                        tokenInfo.username = userNameString;
                        tokenInfo.tokenExpireTime = 0;
                        if (expireInString != null && expireInString.length() != 0) {
                            tokenInfo.tokenExpireTime = Long.parseLong(expireInString);
                        }
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
        return tokenInfo;
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * The setters replace the shared reference without copying and the getters return the live
     * list, so a change made by one screen is seen by every holder of the same list.
     */
    public static void setApplicationInfoForList(ArrayList<HashMap<String, Object>> appInfoListItem) {
        applicationInfoListItem = appInfoListItem;
    }

    public static ArrayList<HashMap<String, Object>> getApplicationInfoForList() {
        return applicationInfoListItem;
    }

    public static void setDocInfoForList(ArrayList<HashMap<String, Object>> docInfoArrayListItem) {
        docInfoListItem = docInfoArrayListItem;
    }

    public static ArrayList<HashMap<String, Object>> getDocInfoForList() {
        return docInfoListItem;
    }

    /**
     * The exit flags are plain static booleans with no synchronization; the getters just return
     * the field, which callers can also reach directly because it is public.
     */
    public static void setExitApkSearchFlg(boolean mExitApkFlg) {
        EXIT_APK_SEARCH = mExitApkFlg;
    }

    public static boolean getExitApkSearchFlg() {
        return EXIT_APK_SEARCH;
    }

    public static void setExitDocSearchFlg(boolean mExitDocFlg) {
        EXIT_DOC_SEARCH = mExitDocFlg;
    }

    public static boolean getExitDocSearchFlg() {
        return EXIT_DOC_SEARCH;
    }

}
