/*
 * Provides static helpers for local file work: converting between a formal path and its temporary
 * ".xcloudpcs" form, splitting a path into folder and name, checking external storage, creating
 * folders and extracting zip archives. unZipToCurrentPath checks that the archive is an existing
 * regular file and hands its folder to unZip. unZip walks every entry, creates parent folders
 * through mkDirs and copies the entry's bytes to disk. Every target path goes through
 * resolveEntryFile, which refuses any entry that resolves outside the target folder. Failures are
 * not thrown: they are written into the caller's response object.
 */
package com.baidu.pcs;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 利用 BaiduPCSFileHelper 对文件进行相关操作.<br/>
 */
public class BaiduPCSFileHelper {
    private static final String TAG = "FileHelper";

    /**
     * Suffix that marks a temporary file; createTempPath appends it, while changeToFormalPath and
     * getFileName strip it.
     */
    private static final String TMP_FILEEXTNAME = ".xcloudpcs";

    /**
     * 去除临时文件后缀名，得到文件的正式路径
     * 
     * @param path
     *            临时文件路径
     * @return 正式文件路径
     */
    public static String changeToFormalPath(String path) {
        // A null path falls through and is returned as null. Only the last occurrence of the
        // suffix is cut, so "a.xcloudpcs.xcloudpcs" becomes "a.xcloudpcs".
        if (path != null && path.endsWith(TMP_FILEEXTNAME)) {
            return path.substring(0, path.lastIndexOf(TMP_FILEEXTNAME));
        }
        return path;
    }

    /**
     * 自动为文件加上临时文件后缀，得到文件的临时文件路径
     * 
     * @param path
     *            正式文件路径
     * @return 临时文件路径
     */
    public static String createTempPath(String path) {
        return path + TMP_FILEEXTNAME;
    }

    /**
     * 根据文件路径获取文件所在路径
     * 
     * @param path
     *            文件所在路径
     * @return 文件所在路径
     */
    public static String getFileDirectory(String path) {
        // Only '/' is searched, and the result keeps the trailing slash: "/sdcard/a/b.txt" gives
        // "/sdcard/a/", while "b.txt" gives "".
        int pos = path.lastIndexOf('/');
        String parentPath = "";

        if (pos != -1) {
            parentPath = path.substring(0, pos + 1);
        }
        return parentPath;
    }

    /**
     * 根据文件路径获取文件名
     * 
     * @param path
     *            文件路径
     * @return 文件名
     */
    public static String getFileName(String path) {
        // With no '/', lastIndexOf returns -1, so the whole string is taken as the name;
        // "/x/a.txt.xcloudpcs" gives "a.txt".
        String filename = path.substring(path.lastIndexOf('/') + 1);
        if (filename.endsWith(TMP_FILEEXTNAME)) {
            return changeToFormalPath(filename);
        }
        return filename;
    }

    /**
     * sd卡是否已经装载成功
     * 
     * @return boolean ：若SD卡装载成功并且可读可写，返回true，否则返回false.
     */
    public static boolean isSDCardReady() {
        // Any state other than MEDIA_MOUNTED, read-only mounts included, counts as not ready.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 文件是否装载成功
     * 
     * @param filePath
     *            文件路径
     */
    public static boolean loadFileSuccess(String filePath) {
        if (filePath == null || filePath.equals("")) {
            BaiduPCSLog.i(TAG, "filePath is null or empty");
            return false;
        }

        // Storage state is checked only for paths under the external storage directory; other
        // paths pass without any existence check.
        if (filePath.contains(Environment.getExternalStorageDirectory() + File.separator)) {
            if (!isSDCardReady()) {
                BaiduPCSLog.i(TAG, "sdcard is not ready");
                return false;
            }
        }
        return true;
    }

    /**
     * 创建文件夹，如果文件夹已存在，则不创建
     * 
     * @param directoryPath
     * @return true: 文件夹创建成功或者文件夹已存在 false:文件夹创建失败
     * @throws Exception
     */
    public static boolean mkDirs(String directoryPath) throws Exception {
        if (directoryPath == null || directoryPath.equals("")) {

            return false;
        }

        File f = new File(directoryPath);

        // An existing path returns true even when it is a regular file rather than a folder.
        if (f.exists()) {
            return true;
        }

        return f.mkdirs();
    }

    /**
     * 解压文件
     * 
     * @param sourceZipFilePath
     *            要解压的文件路径
     * @param targetFilePath
     *            解压后文件所在路径
     */
    public static void unZip(String sourceZipFilePath, String targetFilePath,
            BaiduPCSActionInfo.PCSSimplefiedResponse response) {
        ZipFile zfile = null;
        try {
            // Entry names are decoded as GBK.
            zfile = new ZipFile(sourceZipFilePath, "gbk");
            Enumeration<?> zList = zfile.getEntries();
            ZipEntry ze = null;
            // A single 1 KB buffer is reused for every entry.
            byte[] buf = new byte[1024];
            while (zList.hasMoreElements()) {
                ze = (ZipEntry) zList.nextElement();
                // 如果是文件夹
                if (ze.isDirectory()) {
                    String dirstr = ze.getName();
                    // Directory entry names end in '/', which is dropped before the folder is
                    // made: "img/" becomes "img".
                    dirstr = dirstr.substring(0, dirstr.length() - 1);

                    mkDirs(resolveEntryFile(targetFilePath, dirstr).getPath());
                    continue;
                }

                // 文件所在文件夹路径
                String dirPath = ze.getName();
                // Parent folders are made here because an archive may hold "a/b/c.txt" without
                // separate "a/" or "a/b/" entries.
                int slashPos = dirPath.lastIndexOf("/");
                if (slashPos != -1) {
                    dirPath = dirPath.substring(0, slashPos);

                    // 创建文件夹路径
                    mkDirs(resolveEntryFile(targetFilePath, dirPath).getPath());
                }

                // If the entry escapes the target, resolveEntryFile throws, the catch below
                // records the error and the remaining entries are not extracted.
                File f = resolveEntryFile(targetFilePath, ze.getName());
                f.createNewFile();
                InputStream is = zfile.getInputStream(ze);
                // FileOutputStream truncates a file that already exists, so re-extracting
                // overwrites the old contents.
                FileOutputStream os = new FileOutputStream(f);

                int readLen = 0;
                while ((readLen = is.read(buf)) != -1)
                    os.write(buf, 0, readLen);

                os.close();
                is.close();
            }
        } catch (Exception e) {
            BaiduPCSLog.e(TAG, "解压文件异常" + e.getMessage());
            // Failure is reported as errorCode -1 with the exception's message.
            response.errorCode = -1;
            response.message = e.getMessage();
            e.printStackTrace();
        } finally {
            // Releases the archive on both the success and the failure path.
            ZipFile.closeQuietly(zfile);
        }
    }

    /**
     * 得到压缩包条目在解压目录中的文件，条目必须位于解压目录之内
     */
    private static File resolveEntryFile(String targetFilePath, String entryName) throws IOException {
        // Both paths are made canonical, so ".." segments and symbolic links are resolved before
        // comparing. For example, target "/sd/out" with entry "../x" resolves to "/sd/x", which
        // lacks the prefix "/sd/out/" and is rejected.
        File f = new File(targetFilePath + File.separator + entryName);
        String basePath = new File(targetFilePath + File.separator).getCanonicalPath();
        // The trailing separator stops a sibling such as "/sd/out2" from matching the base
        // "/sd/out". The equals check still accepts an entry that resolves to the base itself.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String filePath = f.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("zip entry is outside the target directory: " + entryName);
        }
        return f;
    }

    /**
     * 解压文件到当前文件夹
     * 
     * @param currentFilePath
     *            压缩文件所在路径
     */
    public static void unZipToCurrentPath(String currentFilePath, BaiduPCSActionInfo.PCSSimplefiedResponse response) {
        File f = new File(currentFilePath);
        // Only an existing regular file goes on; anything else sets errorCode 31066, and nothing
        // is extracted.
        if (!f.exists() || !f.isFile()) {

            BaiduPCSLog.e(TAG, "get File info error with " + currentFilePath);
            response.errorCode = 31066;
            response.message = "get File info error with " + currentFilePath;
            return;

        }
        // The absolute path gives even a relative argument a parent folder. Entries land beside
        // the archive.
        unZip(currentFilePath, BaiduPCSFileHelper.getFileDirectory(f.getAbsolutePath()), response);
    }
}
