/*
 * Scans a directory tree for APK files or for document files and returns lists of maps that
 * describe each match by an icon, a file name and a path under fixed keys. Both scans walk the
 * tree depth-first with an explicit stack and read HiCloud exit flags, so a search can be stopped
 * early and still return what it has found so far. APK icons come from parsing each archive
 * through PackageManager, while document icons are picked by extension. Both scans append to the
 * same instance list field.
 */
package com.zalmevik.cloud.space.local;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.R;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class LocalWithoutUiMethod {

	LocalApklistManager mLocalApklistManager = null;
	/**
	 * Reassigned to a fresh map for every match, so earlier entries already in the list are not
	 * overwritten.
	 */
	HashMap<String, Object> applicationInfoMap = new HashMap<String, Object>();
	/**
	 * Never cleared, so a second scan on the same instance returns the first scan's entries as
	 * well, and both scan methods return this same list object.
	 */
	ArrayList<HashMap<String, Object>> applicationInfoListItem = new ArrayList<HashMap<String, Object>>();

	public LocalWithoutUiMethod() {
		super();
	}

	public LocalWithoutUiMethod(LocalApklistManager localApklistManager) {
		super();

		this.mLocalApklistManager = localApklistManager;
	}

	public String test(String str) {
		Log.w("importanttesttesttest", str);

		return str;
	}

	public ArrayList<HashMap<String, Object>> getAllApkFilesForQuick(
			Context mContext, File root) {

		// Directories are popped in LIFO order, so the last subdirectory pushed from a listing is
		// searched first.
		Stack<File> stack = new Stack<File>();
		stack.push(root);

		boolean exitFlg = false;

		while (!stack.isEmpty() && !exitFlg) {
			File fileInStack = stack.pop();
			// listFiles gives null for unreadable paths or non-directories, and those are simply
			// skipped.
			File[] files = fileInStack.listFiles();
			if (files != null) {
				for (File eachFile : files) {
					if (eachFile.isFile()) {
						// Checked before every file, so a stop request can end the scan partway
						// through one directory.
						if (HiCloud.getExitApkSearchFlg()) {
							return applicationInfoListItem;
						}

						String extendNm = getFileExtendName(eachFile.getName());

						if (extendNm != null
								&& extendNm.equalsIgnoreCase("apk")) {

							// A null icon means the archive could not be parsed or its icon failed
							// to load.
							Drawable icon = getUninstalledApkIcon(mContext,
									eachFile.getPath());
							applicationInfoMap = new HashMap<String, Object>();

							if (icon != null) {
								applicationInfoMap.put("applicationinfoicon",
										icon);
							} else {
								// Falls back to a resource id, so this key holds either a Drawable
								// or an Integer, and consumers must handle both types.
								applicationInfoMap.put("applicationinfoicon",
										R.drawable.ic_launcher);
							}

							applicationInfoMap.put("applicationinfotxt",
									eachFile.getName());
							applicationInfoMap.put("applicationpathtxt",
									eachFile.getPath());
							applicationInfoListItem.add(applicationInfoMap);

							if (HiCloud.getExitApkSearchFlg()) {
								return applicationInfoListItem;
							}

							Log.w("getExitApkSearchFlg",
									"getExitApkSearchFlg =====" + HiCloud.getExitApkSearchFlg());
						}
					} else {
						if (HiCloud.getExitApkSearchFlg()) {
							return applicationInfoListItem;
						}

						stack.push(eachFile);
					}
				}
			}
		}

		return applicationInfoListItem;
	}

	/**
	 * Returns the text after the last dot: "app.v2.apk" gives "apk", "README" gives null, and
	 * "file." gives an empty string, which matches no extension.
	 */
	public static String getFileExtendName(String filename) {
		int index = filename.lastIndexOf('.');

		return index == -1 ? null : filename.substring(index + 1);
	}

	/**
	 * 获取未安装的apk图标
	 */
	public Drawable getUninstalledApkIcon(Context context, String archiveFilePath) {
		Drawable icon = null;

		PackageManager pm = context.getPackageManager();

		// Returns null when the file is not a parsable package, in which case the method returns
		// null.
		PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath,
				PackageManager.GET_ACTIVITIES);

		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;

			try {
				// Pointing both source paths at the archive lets loadIcon resolve the icon from
				// this uninstalled APK.
				appInfo.sourceDir = archiveFilePath;
				appInfo.publicSourceDir = archiveFilePath;

				icon = appInfo.loadIcon(pm);

			} catch (OutOfMemoryError e) {
				Log.e("getUninstalledApkIcon", e.toString());

			} catch (Exception e) {
				Log.w("getUninstalledApkIcon", "getUninstalledApkIcon exception");

			}
		}

		return icon;
	}

	/**
	 * Builds a Resources object for an APK by reflection: it creates an AssetManager, adds the APK
	 * path to it, then calls the Resources constructor with the context's DisplayMetrics and
	 * Configuration. Any reflection failure is thrown to the caller.
	 */
	public static Resources getResources(Context context, String apkPath)
			throws Exception {
		String PATH_AssetManager = "android.content.res.AssetManager";

		Class<?> assetMagCls = Class.forName(PATH_AssetManager);
		Constructor<?> assetMagCt = assetMagCls.getConstructor((Class[]) null);
		Object assetMag = assetMagCt.newInstance((Object[]) null);

		Class<?>[] typeArgs = new Class[1];
		typeArgs[0] = String.class;

		Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
				"addAssetPath", typeArgs);
		Object[] valueArgs = new Object[1];
		valueArgs[0] = apkPath;
		assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);

		Class<Resources> c = Resources.class;
		Resources res = context.getResources();
		typeArgs = new Class[3];
		typeArgs[0] = assetMag.getClass();
		typeArgs[1] = res.getDisplayMetrics().getClass();
		typeArgs[2] = res.getConfiguration().getClass();
		Constructor<Resources> resCt = c.getConstructor(typeArgs);
		valueArgs = new Object[3];
		valueArgs[0] = assetMag;
		valueArgs[1] = res.getDisplayMetrics();
		valueArgs[2] = res.getConfiguration();

		Resources res1 = (Resources) resCt.newInstance(valueArgs);

		return res1;
	}

	/**
	 * Unlike the APK scan, this scan checks the exit flag only after each match and before
	 * descending into a directory, not before every file.
	 */
	public ArrayList<HashMap<String, Object>> getAllDocFilesForQuick(
			Context mContext, File root) {

		Stack<File> stack = new Stack<File>();

		stack.push(root);

		while (!stack.isEmpty()) {
			File fileInStack = stack.pop();
			File[] files = fileInStack.listFiles();

			if (files != null) {
				for (File eachFile : files) {
					if (eachFile.isFile()) {
						String extendNm = getFileExtendName(eachFile.getName());

						if (extendNm != null
								&& (extendNm.equalsIgnoreCase("doc")
										|| extendNm.equalsIgnoreCase("docx")
										|| extendNm.equalsIgnoreCase("txt")
										|| extendNm.equalsIgnoreCase("xls")
										|| extendNm.equalsIgnoreCase("xlsx")
										|| extendNm.equalsIgnoreCase("ppt")
										|| extendNm.equalsIgnoreCase("pptx")
										|| extendNm.equalsIgnoreCase("html") 
										|| extendNm.equalsIgnoreCase("chm") 
										|| extendNm.equalsIgnoreCase("pdf"))) {
							applicationInfoMap = new HashMap<String, Object>();

							// Every extension accepted above has a branch here, so each map always
							// gets a docinfoicon entry.
							if (extendNm.equalsIgnoreCase("txt")) {
								applicationInfoMap.put("docinfoicon", R.drawable.file_icon_text);
							} else if (extendNm.equalsIgnoreCase("xls") || extendNm.equalsIgnoreCase("xlsx")) {
								applicationInfoMap.put("docinfoicon", R.drawable.file_icon_xls);
							} else if (extendNm.equalsIgnoreCase("doc") || extendNm.equalsIgnoreCase("docx")) {
								applicationInfoMap.put("docinfoicon", R.drawable.file_icon_doc);
							} else if (extendNm.equalsIgnoreCase("ppt") || extendNm.equalsIgnoreCase("pptx")) {
								applicationInfoMap.put("docinfoicon", R.drawable.file_icon_ppt);
							} else if (extendNm.equalsIgnoreCase("html")) {
								applicationInfoMap.put("docinfoicon", R.drawable.file_icon_html);
							} else if (extendNm.equalsIgnoreCase("chm")) {
								applicationInfoMap.put("docinfoicon", R.drawable.file_icon_ebook);
							} else if (extendNm.equalsIgnoreCase("pdf")) {
								applicationInfoMap.put("docinfoicon", R.drawable.file_icon_pdf);
							}
							
							// These keys differ from those in the APK maps, so the two result
							// kinds need different readers.
							applicationInfoMap.put("docinfotxt",eachFile.getName());
							applicationInfoMap.put("docpathtxt", eachFile.getPath());
							applicationInfoListItem.add(applicationInfoMap);

							if (HiCloud.getExitDocSearchFlg()) {
								return applicationInfoListItem;
							}
						}
					} else {
						if (HiCloud.getExitDocSearchFlg()) {
							return applicationInfoListItem;
						}

						stack.push(eachFile);
					}
				}
			}
		}

		return applicationInfoListItem;
	}
}
