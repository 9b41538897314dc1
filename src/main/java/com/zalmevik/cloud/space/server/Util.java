/*
 * Static helpers for a cloud file client that keys everything on small numeric-string file types:
 * fixed maps turn a type into a title string, a local subfolder, an upload metadata prefix and an
 * icon, and MIME types are folded back into those types by wildcard matching. Local paths are
 * built from a storage root picked by the user's download-location setting, with phone storage
 * read through reflective calls on Environment and fallbacks when those are absent. Further
 * helpers resolve content and file URIs to names or File objects, create and delete the thumbnail
 * cache, and open, share or show files and messages. Restart and exit both go through the welcome
 * activity carrying an operation flag.
 */
package com.zalmevik.cloud.space.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.MetaJson;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.Welcome;
import com.zalmevik.cloud.space.server.domain.CloudFile;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds only static state: the lookup maps are built once when the class loads and are shared by
 * every caller.
 */
public class Util {
    private final static String TAG = "Util";    

    /**
     * Intent extra key sent by exitApp and reloadApp; its int value (1 or 2 below) tells the
     * receiving activity which operation was asked for.
     */
    public static final String APPLICATION_OPER_FLAG = "oper_flag";
    public static final int APPLICATION_OPER_FLAG_EXIT = 1;
    public static final int APPLICATION_OPER_FLAG_RELOAD = 2;
    
    private static final int PICTURE_TITLE_RES = R.string.cloud_image;
    private static final int MUSIC_TITLE_RES = R.string.cloud_music;
    private static final int VIDEO_TITLE_RES = R.string.cloud_video;
    private static final int APP_TITLE_RES = R.string.cloud_application;
    private static final int DOC_TITLE_RES = R.string.cloud_doc;
    private static final int ALL_TITLE_RES = R.string.cloud_all_file;
    private static final int NOTES_TITLE_RES = R.string.cloud_note_file;

    private static final String LOCAL_ALL_FOLDER = "/All/";
    private static final String LOCAL_APPLICATION_FOLDER = "/Application/";
    private static final String LOCAL_DOC_FOLDER = "/Document/";
    private static final String LOCAL_MUSIC_FOLDER = "/Music/";
    private static final String LOCAL_NOTES_FOLDER = "/Notes/";
    private static final String LOCAL_PICTURE_FOLDER = "/Picture/";
    private static final String LOCAL_VIDEO_FOLDER = "/Video/";

    private static final String ALL_META_PREFIX = "all";
    private static final String APP_META_PREFIX = "app";
    private static final String APP_DOC_PREFIX = "doc";    
    private static final String MUSIC_META_PREFIX = "misc";
    private static final String OTHER_META_PREFIX = "others";
    private static final String PICTURE_META_PREFIX = "pic";
    private static final String VIDEO_META_PREFIX = "video";
    private static final String NOTE_META_PREFIX = "note";

    private static final String MIME_TYPE_IMG = "image/*";
    private static final String MIME_TYPE_MUSIC = "audio/*";
    private static final String MIME_TYPE_VIDEO = "video/*";
    private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    private static final String MIME_TYPE_ALL = "*/*";
    private static final String MIME_TYPE_OGG = "application/ogg";
    private static final String MIME_TYPE_DOC = "application/msword";
    private static final String MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private static final String MIME_TYPE_XLS = "application/vnd.ms-excel";
    private static final String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String MIME_TYPE_PPT = "application/vnd.ms-powerpoint";
    private static final String MIME_TYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    private static final String MIME_TYPE_TXT = "text/plain";
    private static final String MIME_TYPE_PDF = "application/pdf";
    private static final String MIME_TYPE_CHM = "application/mshelp";
    private static final String MIME_TYPE_HTML = "text/html";
    private static final String MIME_TYPE_NOTE = "application/note";

    /**
     * File types are numeric strings, and they are the keys of every type map in this class; the
     * gaps between values (3 to 8) are kept as they stand.
     */
    public static final String pictureType = "1";
    public static final String musicType = "2";
    public static final String videoType = "3";
    public static final String appType = "8";
    public static final String docType = "9";
    public static final String allType = "10";
    public static final String noteType = "11";
    
    /**
     * Relative thumbnail folder with a slash at both ends, so getLocalThumbFolder ends in a slash
     * and later helpers append names straight after it.
     */
    private static final String localThumbFolder = "/thumbs/";
    private static final String NO_MEDIA_FILE = ".nomedia";
    
    // both as an array of types and as fixed position indices into this array
    public static String[] ROOT_FOLDERS = {LOCAL_PICTURE_FOLDER, LOCAL_MUSIC_FOLDER,
                                                         LOCAL_VIDEO_FOLDER, LOCAL_APPLICATION_FOLDER, LOCAL_DOC_FOLDER, LOCAL_ALL_FOLDER, LOCAL_NOTES_FOLDER};
    // folder->root_type
    public static String[] ROOT_FOLDER_TYPES = {
    	pictureType, musicType, videoType, 
    	appType, docType, allType, noteType };

    // type->title mapping
    private final static Map<String, Integer> TYPE_TO_TITLE_ID_MAP = getTypeToTitleMap();
    
    // all file types
    public final static String[] FILE_TYPES = new String[] { pictureType, musicType, videoType, appType, docType, allType, noteType };
    // type->folder mapping
    private final static Map<String, String> TYPE_TO_LOCAL_FOLDER_MAP = getTypeToLocalFolderMap();
    /**
     * Read only through getUploadMetaPrefix, which falls back to "others" for a type with no
     * entry.
     */
    private final static Map<String, String> TYPE_TO_META_PREFIX = getTypeToMetaMap();
    
    // MIME types related to the local data structure
    private final static String[] MIME_TYPES = new String[] {
    	MIME_TYPE_IMG, 
    	MIME_TYPE_MUSIC,
        MIME_TYPE_VIDEO,
        MIME_TYPE_APK,
        MIME_TYPE_OGG,
        MIME_TYPE_DOC,
        MIME_TYPE_DOCX,
        MIME_TYPE_XLS,
        MIME_TYPE_XLSX,
        MIME_TYPE_PPT,
        MIME_TYPE_PPTX,
        MIME_TYPE_TXT,
        MIME_TYPE_PDF, 
        MIME_TYPE_ALL
    };    
    
    /**
     * Lists the document MIME types for mimeTypeMatches(String, String[]); unlike MIME_TYPES it
     * has no wildcard entries, so only these exact types, ignoring case, count as documents.
     */
    public final static String[] DOC_TYPES = new String[] {
        MIME_TYPE_DOC,
        MIME_TYPE_DOCX,
        MIME_TYPE_XLS,
        MIME_TYPE_XLSX,
        MIME_TYPE_PPT,
        MIME_TYPE_PPTX,
        MIME_TYPE_TXT,
        MIME_TYPE_PDF
    };
    
    public static Map<String, String> MIME_TO_TYPE = createMIMEToType();
    /**
     * Has no entry for noteType, so a note falls back to the name-based icon in getFileIconRes.
     */
    private static Map<String, Integer> TYPE_TO_ICON_ID = getTypeToIconID();
    
    public final static int MAX_UPLOAD_FILE_NUMBER = 100;
    /**
     * The first three factors multiply as int to 1073741824, which still fits; multiplying by 2L
     * then widens to long, giving 2147483648, which would overflow if done in int.
     */
    public final static long MAX_UPLOAD_FILE_SIZE = 1024 * 1024 * 1024 * 2L;
    public final static String MAX_UPLOAD_FILE_SIZE_STR = "2G";
    public final static int MAX_CLOUD_FILE_LENGTH = 64;
    
    /**
     * Numeric error codes kept as shared constants so callers compare against names instead of raw
     * numbers.
     */
    public final static int Error_DefaultError = -1;
    public final static int Error_Invalid_Access_Token = 110;
    public final static int Error_Network = 31021;
    public final static int Error_Access_Server = 31022;
    public final static int Error_File_Not_Exist = 31066;
    public final static int Error_File_Create_Failed = 31068;
    
    /**
     * Checks for the key first so an unknown type raises IllegalArgumentException instead of
     * failing while unboxing a null Integer.
     */
    public static int getTitleResForType(String type) {
        if (!TYPE_TO_TITLE_ID_MAP.containsKey(type)) {
            throw new IllegalArgumentException();
        }
        return TYPE_TO_TITLE_ID_MAP.get(type);
    }
    
    @SuppressWarnings("serial")
    private static Map<String, Integer> getTypeToTitleMap() {
        return new HashMap<String, Integer>() {{
            put(pictureType, PICTURE_TITLE_RES);
            put(musicType, MUSIC_TITLE_RES);
            put(videoType, VIDEO_TITLE_RES);
            put(appType, APP_TITLE_RES);
            put(docType, DOC_TITLE_RES);
            put(allType, ALL_TITLE_RES);
            put(noteType, NOTES_TITLE_RES);
        }};
	}
    
    /**
     * The root depends on the saved download-location setting. For external storage it uses the
     * external path when mounted (read-only counts) and otherwise still uses Environment's
     * external path. For phone storage it uses the reflective phone directory and otherwise a
     * fixed mount point, so the result is never null.
     */
    public static String getLocalStorageRoot() {
        String storageRoot = null;
        if (Utility.CLOUD_DOWNLOAD_PATH_EXTERNAL_STORAGE == Utility.getCloudDownloadStoragePath(HiCloud.getAppContext())) {
            storageRoot = getExternalStorageDirectory();
            if(null == storageRoot){
                storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        } else {
            storageRoot = getPhoneStorageDirectory();
            if(null == storageRoot){
                storageRoot = "/mnt/sdcard2";
            }
        }
        
        Log.d(TAG, "storageRoot:" + storageRoot);
        return storageRoot;
    }
    
    /**
     * Every local type folder and the cloud root sit under this one subfolder of the chosen
     * storage root.
     */
    public static String getLocalPathForCloudRoot() {
        String storageRoot = getLocalStorageRoot();
        return storageRoot + "/HiCloud";
    }

	/**
	 * Joins the remote root with the type folder, for example pictureType gives the root plus
	 * "/Picture/", which ends in a slash. An unknown type joins the text "null" because the map
	 * lookup returns null.
	 */
	public static String getCloudFolderPath(String fileType) {
		return HiCloud.mbRootPath + TYPE_TO_LOCAL_FOLDER_MAP.get(fileType);
	}
	
    /**
     * Same join as getCloudFolderPath but under the local root; the storage root is looked up
     * again on every call, so a changed download setting takes effect at once.
     */
    public static String getLocalFolderPath(String fileType) {
        return getLocalPathForCloudRoot() + TYPE_TO_LOCAL_FOLDER_MAP.get(fileType);
    }    

    @SuppressWarnings("serial")
    private static Map<String, String> getTypeToLocalFolderMap() {
        return new HashMap<String, String>() {{
            put(pictureType, LOCAL_PICTURE_FOLDER);
            put(musicType, LOCAL_MUSIC_FOLDER);
            put(videoType, LOCAL_VIDEO_FOLDER);
            put(appType, LOCAL_APPLICATION_FOLDER);
            put(docType, LOCAL_DOC_FOLDER);
            put(allType, LOCAL_ALL_FOLDER);
            put(noteType, LOCAL_NOTES_FOLDER);
        }};
    }
    
    @SuppressWarnings("serial")
    private static Map<String, String> getTypeToMetaMap() {
        return new HashMap<String, String>() {{
            put(pictureType, PICTURE_META_PREFIX);
            put(musicType, MUSIC_META_PREFIX);
            put(videoType, VIDEO_META_PREFIX);
            put(appType, APP_META_PREFIX);
            put(docType, APP_DOC_PREFIX);
            put(allType, ALL_META_PREFIX);
            put(noteType, NOTE_META_PREFIX);
        }};
    }
    
    /**
     * Maps a type to the top-level JSON key used in upload metadata, for example pictureType gives
     * "pic"; any type missing from the map, null included, gives "others".
     */
    private static String getUploadMetaPrefix(String type) {
        String metaKey = TYPE_TO_META_PREFIX.get(type);
        if (metaKey == null) {
            metaKey = OTHER_META_PREFIX;
        }
        return metaKey;
    }
    
    @SuppressWarnings("serial")
    private static Map<String, String> createMIMEToType() {
        return new HashMap<String, String>() {{
            put(MIME_TYPE_IMG, pictureType);
            put(MIME_TYPE_MUSIC, musicType);
            put(MIME_TYPE_VIDEO, videoType);
            put(MIME_TYPE_APK, appType);
            put(MIME_TYPE_OGG, musicType);
            put(MIME_TYPE_DOC, docType);
            put(MIME_TYPE_DOCX, docType);
            put(MIME_TYPE_XLS, docType);
            put(MIME_TYPE_XLSX, docType);
            put(MIME_TYPE_PPT, docType);
            put(MIME_TYPE_PPTX, docType);
            put(MIME_TYPE_TXT, docType);
            put(MIME_TYPE_PDF, docType);
            put(MIME_TYPE_ALL, allType);
        }};
    }

    // returns the supportable mime type for the given URI type.
    // if no supportable type matches, returns the URI type itself
    public static String getMimeType(String uriType) {
        for(String type : MIME_TYPES) {
            if(mimeTypeMatches(uriType, type)) {
                return type;
            }
        }
        return uriType;
    }
    
    // returns true if mimeType matches one of the matchAgainst's types.
    public static boolean mimeTypeMatches(String mimeType, String[] matchAgainst) {
        // True as soon as any entry matches; an empty array gives false.
        for(String matchType : matchAgainst) {
            if(mimeTypeMatches(mimeType, matchType)) {
                return true;
            }
        }
        return false;
    }
    
    // returns true if mimeType matches matchAgainst
    public static boolean mimeTypeMatches(final String mimeType, final String matchAgainst) {
        Pattern pattern = Pattern.compile(matchAgainst.replaceAll("\\*", "\\.\\*"), Pattern.CASE_INSENSITIVE);
        return pattern.matcher(mimeType).matches();
    }
    
    @SuppressWarnings("serial")
    private static Map<String, Integer> getTypeToIconID() {
        return new HashMap<String, Integer>() {{
            put(pictureType, R.drawable.icon_picture);
            put(musicType, R.drawable.icon_music);
            put(videoType, R.drawable.icon_video);
            put(appType, R.drawable.icon_app);
            put(docType, R.drawable.file_icon_text);
            put(allType, R.drawable.file_icon_def);
        }};
    }
    
    /**
     * Compares the file's type string with the picture type, for example "1", ignoring case.
     */
    public static boolean isPictureFolder(CloudFile file) {
        return pictureType.equalsIgnoreCase(file.getFileType());
    }    
    
    public static boolean isVideoFolder(CloudFile file) {
        return videoType.equalsIgnoreCase(file.getFileType());
    }
    
    /**
     * Below a gigabyte the value is truncated by integer division: 1536 gives "1K" and 5000000
     * gives "4M" (5000000/1024 = 4882, then 4882/1024 = 4). From a gigabyte up, two decimals are
     * kept: 3221225472 gives "3.00G".
     */
    public static String convertFileSize(long fileSize) {
        String newSize;
        if (fileSize < 1024) {
            newSize = fileSize + "B";
        } else if (fileSize >= 1024 && fileSize < 1024 * 1024) {
            String str = String.valueOf((fileSize / 1024));
            newSize = str + "K";
        } else if (fileSize >= 1024 * 1024 && fileSize < 1024 * 1024 * 1024) {
            String str = String.valueOf((fileSize / 1024 / 1024));
            newSize = str + "M";
        } else {
            // The divisor 1073741824 still fits in int and is cast to double before dividing, so
            // no precision is lost here.
            DecimalFormat df = new DecimalFormat("0.00");
            String str = df.format(((double) fileSize) / (double) (1024 * 1024 * 1024));
            newSize = str + "G";
        }
        return newSize;
    }
    
    /**
     * Icons from the file extension come first; only when the name gives the generic unknown icon
     * is the icon for the file's cloud type used, if the type has one.
     */
    private static int getFileIconRes(CloudFile file) {
        int resId = Util.getIconResIdByFileName(file.getName());
        
        if(resId == R.drawable.unknow && TYPE_TO_ICON_ID.containsKey(file.getFileType())) {
            resId = TYPE_TO_ICON_ID.get(file.getFileType());
        }
        return resId;
    }
    
    /**
     * Files get an extension- or type-based icon. Folders get one of two folder icons chosen by
     * whether the manager is in picture mode, not by the folder itself, and the bitmap is decoded
     * from the manager's resources.
     */
    public static Bitmap getCloudFileIcon(CloudFileManager manager, CloudFile file) {
        int resId;
        if (file.isFile()) {
            resId = getFileIconRes(file);
        } else {
            if (manager.isPictureFolder()) {
                resId = R.drawable.icon_cloud_folder_for_thumbnail;
            } else {
                resId = R.drawable.icon_cloud_folder;
            }            
        }        
        return BitmapFactory.decodeResource(manager.getResources(), resId);
    }
    
    public static String getDateString(Date date) {
        // A new formatter is built on each call because SimpleDateFormat holds mutable state and
        // cannot be shared between threads; it uses the device's default time zone.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
        return sf.format(date);
    }
    /**
     * Content URIs ask the owning provider for the type, which may be null; file URIs infer the
     * type from the last path segment; any other scheme throws IllegalArgumentException.
     */
    public static String inferMimeTypeForUri(Context context, Uri uri) {
        String type = null;
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            type = context.getContentResolver().getType(uri);
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            type = inferMimeType(uri.getLastPathSegment(), "");
        } else {
            throw new IllegalArgumentException();
        }
        return type;
    }
    
    /**
     * Opens a fixed web page with ACTION_VIEW; any failure, including no activity to handle it,
     * shows a short toast instead of throwing.
     */
    public static void openBaiduUrl(Context context) {
        try {
            Uri baiduUrl = Uri.parse("http://yun.baidu.com/wap/about");
            Intent urlIntent = new Intent();
            urlIntent.setData(baiduUrl);
            urlIntent.setAction(Intent.ACTION_VIEW);
            context.startActivity(urlIntent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.url_open_failed, Toast.LENGTH_SHORT).show();
        }
    }
    
    

    public static void openFile(Context context, String downloadFile) {
        File file = new File(downloadFile);
        if (!file.exists()) {
            Toast.makeText(context, R.string.file_open_failed, Toast.LENGTH_SHORT).show();            
        }
        try {
            // The MIME type comes from the file's extension, so an unknown extension gives
            // "application/octet-stream" and may leave no viewer to handle it.
            Uri uri = Uri.fromFile(file);            
            Intent intent = new Intent();
            String mimetype = Util.inferMimeType(downloadFile, null);
            intent.setDataAndType(uri, mimetype);
            intent.setAction(Intent.ACTION_VIEW);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.not_support_file_type, Toast.LENGTH_SHORT).show();            
        }
    }

    /**
     * An extension is taken only after a dot that is neither first nor last. An empty or unknown
     * extension gives "application/octet-stream", and a known one is lowercased, for example
     * "clip.MP4" gives "mp4" and then the platform's type for it.
     */
    public static String inferMimeType(String filename, String mimeType) {
        String extension = getFilenameExtension(filename);
        String result = null;
        if (TextUtils.isEmpty(extension)) {
            result = "application/octet-stream";
        } else {
            String resultType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Log.d(TAG, "inferMimeType resultType:" + resultType);
             if (TextUtils.isEmpty(resultType)) {
                 result =  "application/octet-stream";
             } else {
                 result = resultType.toLowerCase();
             }
        }
        return result;
    }
    
    /**
     * The extension is lowercased and is null when there is none. Examples: "photo.JPG" gives
     * "jpg", "a.b.c" gives "c", and both ".bashrc" (dot at index 0) and "file." (dot at the end)
     * give null.
     */
    public static String getFilenameExtension(String filename) {
        String result = null;
        if (!TextUtils.isEmpty(filename)) {
            int lastDot = filename.lastIndexOf('.');
            if ((lastDot > 0) && (lastDot < filename.length() - 1)) {
                result = filename.substring(lastDot + 1).toLowerCase();
            }
        }
        return result;
    }
    
    /**
     * Mirrors getLocalStorageRoot but, in the external branch, uses Environment's external path
     * with no mounted check. The phone branch has the same fixed fallback, written out in full, so
     * the result always ends with the thumbs folder and a slash.
     */
    public static String getLocalThumbFolder() {    
        String localThumbFolderPath = null;
        if (Utility.CLOUD_DOWNLOAD_PATH_EXTERNAL_STORAGE == Utility.getCloudDownloadStoragePath(HiCloud.getAppContext())) {
            localThumbFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HiCloud" + localThumbFolder;
        } else {
            String localStoragePath = Util.getPhoneStorageDirectory();
            if (null != localStoragePath){
                localThumbFolderPath = localStoragePath + "/HiCloud" + localThumbFolder;
            } else {
                localThumbFolderPath = "/mnt/sdcard2/HiCloud/thumbs/";
            }
        }

        return localThumbFolderPath;
    }
    
    /**
     * mkdir creates only the last level, so the parent folder under the storage root must already
     * exist, for example after createLocalFolders. A plain file with that name is logged and left
     * in place.
     */
    public static void createLocalThumbFolder() {
        File localThumbFolder = new File(getLocalThumbFolder());
        if (!localThumbFolder.exists()) {
            localThumbFolder.mkdir();
        } else if (localThumbFolder.isFile()){
            Log.e(TAG, "localThumbFolder : " + getLocalThumbFolder() + " is not a directory");
        }
    }
    
    public static void createLocalThumbVideoFolder() {
        // substring(1, length - 1) strips both slashes, "/Video/" becomes "Video", and it is
        // appended straight after the thumb folder's trailing slash.
        String localThumbVideoFolderPath = getLocalThumbFolder() + LOCAL_VIDEO_FOLDER.substring(1, LOCAL_VIDEO_FOLDER.length() - 1);        
        File localThumbVideoFolder = new File(localThumbVideoFolderPath);
        // Needs the thumbs folder to exist first, since mkdir does not create parents.
        if (!localThumbVideoFolder.exists()) {
            localThumbVideoFolder.mkdir();
        } else if (localThumbVideoFolder.isFile()){
            Log.e(TAG, "LocalThumbVideoFolder : " + localThumbVideoFolderPath + " is not a directory");
        }
    }    
    
    public static void createLocalThumbPictureFolder() {
        // Same construction as the video folder: "/Picture/" becomes "Picture" under the thumbs
        // folder.
        String localThumbPictureFolderPath = getLocalThumbFolder() + LOCAL_PICTURE_FOLDER.substring(1, LOCAL_PICTURE_FOLDER.length() - 1);        
        File localThumbPictureFolder = new File(localThumbPictureFolderPath);
        if (!localThumbPictureFolder.exists()) {
            localThumbPictureFolder.mkdir();
        } else if (localThumbPictureFolder.isFile()){
            Log.e(TAG, "localThumbPictureFolder : " + localThumbPictureFolderPath + " is not a directory");
        }
    }
    
    public static void createLocalThumbNomediaFile() {

        // getLocalThumbFolder already ends in "/", so the joined path has "//" before ".nomedia";
        // java.io.File collapses the duplicate separator. A ".nomedia" file makes the Android
        // media scanner skip this folder, which keeps cached thumbnails out of the gallery.
        String localThumbNoMediaFilePath = getLocalThumbFolder() + "/" + NO_MEDIA_FILE;
        File localThumbNoMediaFile = new File(localThumbNoMediaFilePath);
        if (!localThumbNoMediaFile.exists()) {
            try {
                // createNewFile fails when the thumbs folder is missing, so createLocalThumbFolder
                // has to run first; the failure is only logged.
                localThumbNoMediaFile.createNewFile();
            } catch (Exception e) {
                Log.e(TAG, "createNewFile failed! Exception:" + e);
            }
        }

    }
    
    /**
     * Creates one folder per entry in FILE_TYPES under the local cloud root; mkdirs also builds
     * any missing parents, including the root itself.
     */
    public static void createLocalFolders() {
        String path;
        for (String fileType : FILE_TYPES) {
            path = getLocalFolderPath(fileType);
            File folder = new File(path);
            if (!folder.exists()) {                
                folder.mkdirs();
            } else if (folder.isFile()) {
                Log.e(TAG, path + "is not a folder!");
            }
        }
    }

    /**
     * Counts only read-write mounting, unlike getExternalStorageDirectory, which also accepts
     * read-only.
     */
    public static boolean isExternalStorageAvailable() {
        return android.os.Environment.getExternalStorageState().equals(
            Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Wraps the per-file metadata JSON under a key chosen by type, for example a picture gives
     * {"pic":<meta>}; the name is read from the URI before the JSON is built.
     */
    public static String getUploadMeta(Context context, Uri uri, String type) {
        String name = Utility.getContentFileName(context, uri);
        String meta = MetaJson.createJson(name);
        String uploadMeta = "{\""+getUploadMetaPrefix(type)+"\":"+meta+"}";
        return uploadMeta;
    }
    
    /**
     * The list must not be empty: one URI is sent with ACTION_SEND as a single stream, and two or
     * more use ACTION_SEND_MULTIPLE with a list. The explicit class sends the intent to
     * CloudFileManager rather than to a chooser.
     */
    public static void doShare(Context context, ArrayList<Uri> uriArray) {        
        Intent shareIntent = new Intent();
        shareIntent.setType(MIME_TYPE_ALL);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        
        if (uriArray.size() > 1) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriArray.get(0));
        }
        shareIntent.setClass(context, CloudFileManager.class);
        
        context.startActivity(shareIntent);        
    }
    
    /**
     * Returns just the file name. A content URI is resolved through its DISPLAY_NAME column and a
     * file URI by taking the text after the last slash; any other scheme, a missing cursor or an
     * empty name gives null.
     */
    public static String getFileNameFromUri(ContentResolver contentResolver, Uri uri) {
        String path = null;
        String fileName = null;
        String scheme = uri.getScheme();
        Log.e("Cloud", "getFileNameFromUri: "+ uri.toString());
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // This first full-projection query only logs every column of the first row; its result
            // is not used for the name.
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                boolean hasRow = cursor.moveToFirst();
                for (int columnIndex = 0; hasRow && columnIndex < cursor.getColumnCount(); columnIndex++) {
                    Log.i("Cloud", "colome :" + columnIndex + ",getFileFromUri " + cursor.getString(columnIndex));
                }
                cursor.close();
            }
            
            Cursor cur = null;
            // Any exception from the name query is caught and turns into a null result, and the
            // finally block closes the cursor on every path, early returns included.
            try {
                cur = contentResolver.query(uri, new String[] {
                    MediaStore.MediaColumns.DISPLAY_NAME
                },null,null,null);

                if (cur == null) {
                    Log.e("Cloud", "can not find the cursor----------");
                    return null;
                }
                
                cur.moveToFirst();
                fileName = cur.getString(0);
                if(fileName== null || fileName.length() == 0) {
                    fileName = null;
                    Log.e("Cloud", "can not find the name----------");
                    return null;
                }
                Log.e("Cloud", "content file name: " + fileName);
                
            } catch (Exception e) {
                fileName = null;
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            Utility.w("Cloud", "file path: " + fileName);
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath(); 
            fileName = path == null ? null : path.substring(path.lastIndexOf("/")+1);
        } else {
            Log.e("Cloud", "Unexpected URI type: " + uri.toString());
        }
        return fileName;
    }
    /**
     * Unlike getFileNameFromUri, exceptions from the DATA query are not caught here and reach the
     * caller. A resolved path is returned only if a file exists there; otherwise the result is
     * null.
     */
    public static File getFileFromUri(ContentResolver contentResolver, Uri uri) {
        File file = null;
        String path = null;
        String scheme = uri.getScheme();
        Log.e("Cloud", "getFileFromUri: "+ uri.toString());
        Log.e("Cloud", "getFileFromUri getPath: "+ uri.getPath()+",scheme :" + scheme);
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                boolean hasRow = cursor.moveToFirst();
                for (int columnIndex = 0; hasRow && columnIndex < cursor.getColumnCount(); columnIndex++) {
                    Log.i("Cloud", "colome :" + columnIndex + ",getFileFromUri " + cursor.getString(columnIndex));
                }
                cursor.close();
            }
            
            Cursor cur = null;
            try {
                // For content URIs the file is located through the DATA column. No row, or an
                // empty or null path, returns null.
                cur = contentResolver.query(uri, new String[] {
                    MediaStore.Images.Media.DATA    
                },null,null,null);

                if (cur == null || cur.getCount() == 0) {
                    Log.e("Cloud", "can not find the cursor----------");
                    return null;
                }
                
                cur.moveToFirst();
                path = cur.getString(0);
                if(path== null || path.length() == 0) {
                    path = null;
                    Log.e("Cloud", "can not find the file----------");
                    return null;
                }
                Log.e("Cloud", "content file path: " + path);
                
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            Utility.w("Cloud", "file path: " + path);
            file = new File(path);
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            // A file URI needs no lookup: its path is used directly and then checked for existence
            // below.
            file = new File(uri.getPath());
        } else {
            Log.e("Cloud", "Unexpected URI type: " + uri.toString());
            return null;
        }
        
        if (null == file || !file.exists()){                
            Log.e("Cloud", "can not init the file " + file.getPath());
            file = null;
        }
        return file;
    }
    
    /**
     * Does nothing for an activity that is already finishing, so no dialog is attached to a
     * closing window. Both the confirm button and cancelling with back finish the activity, so
     * every way of leaving the dialog ends it.
     */
    public static void showMessageAndFinish(final Activity activity, final String message) {
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setMessage(
                message).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.finish();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    activity.finish();
                    
                }
            }).show();
        }
    }    
    /**
     * Resolves the string resource with the activity and delegates to the String overload.
     */
    public static void showMessageAndFinish(final Activity activity, final int messageId) {
        Util.showMessageAndFinish(activity, activity.getString(messageId));
    }
    /**
     * Same dialog without finishing anything; the button only dismisses it.
     */
    public static void showMessage(Context activity, final String message) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setMessage(
            message).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }
    public static void showMessage(Context activity, final int messageId) {
        Util.showMessage(activity, activity.getString(messageId));
    }
    /**
     * Short toast instead of a dialog; the context does not need to be an activity.
     */
    public static void showMessageToast(Context activity, final int messageId) {
        Toast.makeText(activity, activity.getString(messageId), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Depth-first: the contents of each directory are deleted before the directory itself, since
     * File.delete only removes empty directories. Null or missing input returns at once, and the
     * return values of delete are not checked.
     */
    public static void deleteDir(File dirToBeDeleted) {
        if (null ==dirToBeDeleted ||!dirToBeDeleted.exists()) {
            return;
        }
        if (dirToBeDeleted.isDirectory()) {
            File[] files = dirToBeDeleted.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteDir(file);
                }
            }
            dirToBeDeleted.delete();
            Log.d(TAG, "dirToBeDeleted" + dirToBeDeleted.getAbsolutePath());
            return;
        } else {
            dirToBeDeleted.delete();
        }
    }
        
    /**
     * Removes the whole thumbnail cache, the .nomedia marker included; the create helpers must run
     * again before thumbnails are stored.
     */
    public static void delThumbFolder() {
        String thumbPathString = getLocalThumbFolder();
        File thumbFile = new File(thumbPathString);
        Util.deleteDir(thumbFile);
    }

    /**
     * Count 0 or 1 gives null, meaning no suffix is needed. Otherwise the count goes before the
     * last dot: ("report.pdf", 3) gives "report-3.pdf" and ("notes", 2) gives "notes-2".
     */
    public static String getUniqueFileName(String fileName, int repeatCount) {
        String uniName = null;
        if (repeatCount < 2) {
            return uniName;
        }
        int dotIndex = fileName.lastIndexOf('.');
        String format = null;
        if (dotIndex != -1) {
            String prefix = fileName.substring(0, dotIndex);
            String suffix = fileName.substring(dotIndex);
            format = prefix + "-%d" + suffix;
        } else {
            format = fileName + "-%d";
        }
        uniName = String.format(format, repeatCount);
        return uniName;
    }
    
    /**
     * Takes the text after the last dot and compares it ignoring case, so "movie.MP4" gives the
     * video icon. Unlike getFilenameExtension, a leading dot counts (".txt" gives the text icon);
     * no dot, or an unlisted extension, keeps the unknown icon.
     */
    public static int getIconResIdByFileName(String fileName) {
        int resId = R.drawable.unknow;
        int dotIndex = fileName.lastIndexOf('.');
        String typeName = null;
        if (dotIndex == -1) {
            typeName = null;
        } else {
            typeName = fileName.substring(dotIndex + 1);
        }
        
        if (typeName == null) {
            resId = R.drawable.unknow;
        } else if (typeName.equalsIgnoreCase("txt")) {
            resId = R.drawable.file_icon_text;
        } else if (typeName.equalsIgnoreCase("xls")) {
            resId = R.drawable.file_icon_xls;
        } else if (typeName.equalsIgnoreCase("doc") || typeName.equalsIgnoreCase("docx")) {
            resId = R.drawable.file_icon_doc;
        } else if (typeName.equalsIgnoreCase("ppt") || typeName.equalsIgnoreCase("pptx")) {
            resId = R.drawable.file_icon_ppt;
        } else if (typeName.equalsIgnoreCase("html")) {
            resId = R.drawable.file_icon_html;
        } else if (typeName.equalsIgnoreCase("chm")) {
            resId = R.drawable.file_icon_ebook;
        } else if (typeName.equalsIgnoreCase("pdf")) {
            resId = R.drawable.file_icon_pdf;
        } else if (typeName.equalsIgnoreCase("mp4")
            || typeName.equalsIgnoreCase("3gp")
            || typeName.equalsIgnoreCase("3g2")
            || typeName.equalsIgnoreCase("avi")
            || typeName.equalsIgnoreCase("wmv")
            || typeName.equalsIgnoreCase("3gp")
            || typeName.equalsIgnoreCase("mpeg")
            || typeName.equalsIgnoreCase("swf")) {
            resId = R.drawable.icon_video;
        }
        return resId;
    }    
    

    /**
     * CLEAR_TOP brings the welcome activity forward and removes the activities above it in the
     * task; the exit flag in the extra tells it to close the app.
     */
    public static void exitApp(final Context context) {
        Log.d(TAG, "exitApp");
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(context, Welcome.class);
        intent.putExtra(Util.APPLICATION_OPER_FLAG,
            Util.APPLICATION_OPER_FLAG_EXIT);
        context.startActivity(intent);
    }
    
    /**
     * Same route as exitApp but with the reload flag, so the welcome activity restarts the app
     * instead of closing it.
     */
    public static void reloadApp(final Context context) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(context, Welcome.class);
        intent.putExtra(Util.APPLICATION_OPER_FLAG, Util.APPLICATION_OPER_FLAG_RELOAD);
        context.startActivity(intent);
    }
    
    /**
     * Returns the phone storage directory if it is mounted, otherwise null. The directory may be external memory (SDCard) or internal memory.
     */
    public static String getPhoneStorageDirectory() {
        // A null state, when neither reflective method exists, fails both checks and gives null.
        String state = getPhoneStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return getPhoneStoragepath();
        }
        return null;
    }

    public static String getPhoneStoragepath() {
        String storagePath = null;
        try {
            // These Environment methods are not part of the public SDK, so they are looked up by
            // reflection; when the first is missing the second name is tried, and if both fail the
            // result stays null.
            Method getPhoneStorageMethod = Environment.class.getMethod("getPhoneStorageDirectory");
            File path = (File) getPhoneStorageMethod.invoke(null);
            storagePath = path.getPath();
        } catch (Exception e) {
            Log.e(TAG, "getPhoneStorageDirectory Exception:" + e);
            try {
                Method getInternalStorageDirectoryMethod = Environment.class.getMethod("getInternalStorageDirectory");
                File path = (File) getInternalStorageDirectoryMethod.invoke(null);
                storagePath = path.getPath();
            } catch (Exception e2) {
                    Log.e(TAG, "getInternalStorageDirectory Exception:" + e2);
                }

         }
        return storagePath;

    }

    /**
     * Accepts read-only mounting too, so the returned path may not be writable.
     */
    public static String getExternalStorageDirectory() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return getExternalStoragepath();
        }
        return null;
    }

    public static String getExternalStoragepath() {
        String storagePath = null;
        storagePath = Environment.getExternalStorageDirectory().getPath();
        return storagePath;
    }
    
    public static String getPhoneStorageState() {
        String ret = null;
        Log.e(TAG, "getPhoneStorageState start");
        try {
            // Found by reflection like getPhoneStoragepath, with the same fallback to the
            // internal-storage name; both failing gives null, which getPhoneStorageDirectory
            // treats as not mounted.
            Method getPhoneStorageStateMethod = Environment.class.getMethod("getPhoneStorageState");
            ret = (String) getPhoneStorageStateMethod.invoke(null);
        } catch (Exception e1) {
            Log.e(TAG, "getPhoneStorageState Exception:" + e1);
            try {
                Method getInternalStorageStateMethod = Environment.class.getMethod("getInternalStorageState");
                ret = (String) getInternalStorageStateMethod.invoke(null);
            } catch (Exception e2) {
                Log.e(TAG, "getInternalStorageState Exception:" + e2);
            }
        }
        return ret;
        
    }  
    
}
