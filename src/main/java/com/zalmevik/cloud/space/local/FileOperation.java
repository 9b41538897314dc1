/*
 * Static helpers that classify a file by the text after the last dot in its path, compared without
 * regard to case, and map that text to a MIME-style type string. The send rules for MMS and email
 * combine the audio, video and picture checks. The size and scan helpers walk directory trees
 * recursively. Scanning runs on its own thread at minimum priority and sends one media-scanner
 * broadcast per regular file, pausing half a second after each entry.
 */
package com.zalmevik.cloud.space.local;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileOperation {
    public static final String TAG = "FileOpertion";

    public static boolean doLowPriorityFlg = false;
    /**
     * Get file's extend name.
     *
     * @param filename
     * @return String
     */
    public static String getFileExtendName(String filename) {
        // The search runs over the whole string, so the last dot wins: "clip.final.mp4" gives
        // "mp4" and "notes." gives an empty string. "/a.b/readme" gives "b/readme" because the dot
        // sits in a directory name. A null filename throws NullPointerException.
        int index = filename.lastIndexOf('.');
        if (index == -1) {
            // Null, not an empty string, signals that there is no dot, and every caller in this
            // class checks for it before comparing.
            return null;
        } else {
            return filename.substring(index + 1);
        }
    }
    
    /**
     * Audio test over a fixed list of twelve extensions. "3gpp" counts as audio here, while "3gp"
     * belongs to isMP4File, matching the audio and video types that getFileType gives them.
     */
    public static boolean isMP3File(File file ) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("mp3") ||
    			str.equalsIgnoreCase("amr") ||
    			str.equalsIgnoreCase("aac") ||
    			str.equalsIgnoreCase("mid") ||
    			str.equalsIgnoreCase("midi") ||
    			str.equalsIgnoreCase("wav") ||
    			str.equalsIgnoreCase("m4a") ||
    			str.equalsIgnoreCase("imy") ||
    			str.equalsIgnoreCase("wma") ||
    			str.equalsIgnoreCase("qcp") ||
    			str.equalsIgnoreCase("3gpp")||
    			str.equalsIgnoreCase("ogg")) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Video test covering mp4, 3gp and 3g2 only. wmv and avi have their own checks and are not
     * included here, so isFileCanSendByMms rejects them.
     */
    public static boolean isMP4File(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("mp4") ||
    			str.equalsIgnoreCase("3gp") ||
    			str.equalsIgnoreCase("3g2")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isWMVFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("wmv")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isAVIFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("avi")) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Picture test over six extensions. bmp and wbmp are also accepted by isBmpFile, and jpg and
     * jpeg by isJpgFile.
     */
    public static boolean isPictureFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("jpg") ||
    			str.equalsIgnoreCase("jpeg") ||
    			str.equalsIgnoreCase("bmp") ||
    			str.equalsIgnoreCase("wbmp") ||
    			str.equalsIgnoreCase("gif") ||
    			str.equalsIgnoreCase("png")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isHtmlFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("htm") ||
    			str.equalsIgnoreCase("html") ||
    			str.equalsIgnoreCase("wml")) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Office test that also counts pdf, txt and pps, the same names that the single-format
     * document checks below accept one group at a time.
     */
    public static boolean isOfficeFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("ppt") ||
    			str.equalsIgnoreCase("pptx") ||
    			str.equalsIgnoreCase("pdf") ||
    			str.equalsIgnoreCase("xls") ||
    			str.equalsIgnoreCase("xlsx") ||
    			str.equalsIgnoreCase("doc") ||
    			str.equalsIgnoreCase("docx") ||
    			str.equalsIgnoreCase("txt") ||
    			str.equalsIgnoreCase("pps")) {
    		return true;
    	}
    	return false;
    }
    /**
     * Tests the branches in order and returns the first match. A path with no dot gives
     * "filetype/null" and an unlisted extension gives "filetype/other", so callers can tell the
     * two apart. For example, "Movie.3GP" gives "video/3gpp" while "voice.3gpp" gives
     * "audio/3gpp".
     */
    public static String getFileType(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return "filetype/null";
    	if(str.equalsIgnoreCase("ppt") ||
    			str.equalsIgnoreCase("pps") ||
    			str.equalsIgnoreCase("pptx")) {
    		return "application/powerpoint";
    	} else if(str.equalsIgnoreCase("doc") ||
    			str.equalsIgnoreCase("docx")) {
    		return "application/msword";
    	} else if(str.equalsIgnoreCase("pdf")) {
    		return "application/pdf";
    	} else if(str.equalsIgnoreCase("xls") ||
    			str.equalsIgnoreCase("xlsx")) {
    		return "application/excel";
    	} else if(str.equalsIgnoreCase("jpg") ||
    			str.equalsIgnoreCase("jpeg")) {
    		return "image/jpeg";
    	} else if(str.equalsIgnoreCase("bmp")) {
    		return "image/x-ms-bmp";
    	} else if(str.equalsIgnoreCase("wbmp")) {
    		return "image/vnd.wap.wbmp";
    	} else if(str.equalsIgnoreCase("png")) {
    		return "image/png";
    	} else if(str.equalsIgnoreCase("gif")) {
    		return "image/gif";
    	} else if(str.equalsIgnoreCase("avi")) {
    		return "video/x-msvideo";
    	} else if(str.equalsIgnoreCase("wmv")) {
    		return "video/x-ms-wmv";
    	} else if(str.equalsIgnoreCase("mp4")) {
    		return "video/mp4";
    	} else if(str.equalsIgnoreCase("3gp")) {
    		return "video/3gpp";
    	} else if(str.equalsIgnoreCase("3gpp")) {
    		return "audio/3gpp";
    	} else if(str.equalsIgnoreCase("3g2")) {
    		return "video/3gpp2";
    	} else if(str.equalsIgnoreCase("mp3")) {
    		return "audio/mpeg";
    	} else if(str.equalsIgnoreCase("amr")) {
    		return "audio/amr";
    	} else if(str.equalsIgnoreCase("mid") ||
    			str.equalsIgnoreCase("midi")) {
    		return "audio/midi";
    	} else if(str.equalsIgnoreCase("aac")) {
    		return "audio/aac";
    	} else if(str.equalsIgnoreCase("wav")) {
    		return "audio/x-wav";
    	} else if(str.equalsIgnoreCase("m4a")) {
    		return "audio/x-m4a";
    	} else if(str.equalsIgnoreCase("ogg")) {
    		return "audio/ogg";
    	} else if(str.equalsIgnoreCase("qcp")) {
    		return "audio/qcp";
    	} else if(str.equalsIgnoreCase("imy")) {
    		return "audio/imy";
    	} else if(str.equalsIgnoreCase("wma")) {
    		return "audio/wma";
    	} else if(str.equalsIgnoreCase("vcf")) {
    		return "text/x-vCard";
    	} else if(str.equalsIgnoreCase("vcs")) {
    		return "text/x-vCalendar";
    	} else if(str.equalsIgnoreCase("txt")) {
    		return "text/plain";
    	} else
    		return "filetype/other";
    }
    
    public static boolean isTxtFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("txt")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isDocFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("doc") ||
    			str.equalsIgnoreCase("docx")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isPptFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("ppt") ||
    			str.equalsIgnoreCase("pps") ||
    			str.equalsIgnoreCase("pptx")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isXlsFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("xls") ||
    			str.equalsIgnoreCase("xlsx")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isPdfFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("pdf")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isApkFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("apk")) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Accepts wbmp as well as bmp, so files typed image/x-ms-bmp and image/vnd.wap.wbmp both pass.
     */
    public static boolean isBmpFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("bmp") ||
    			str.equalsIgnoreCase("wbmp")) {
    		return true;
    	}
    	return false;
    	
    }
    
    public static boolean isJpgFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("jpg") ||
    			str.equalsIgnoreCase("jpeg")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isPngFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("png")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isGifFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("gif")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isVcardFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("vcf")) {
    		return true;
    	}
    	return false;
    }
    public static boolean isVcalendarFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("vcs")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isWMAFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("wma")) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isWAVFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if(str == null)
    		return false;
    	if(str.equalsIgnoreCase("wav")) {
    		return true;
    	}
    	return false;
    }

    /**
     * Determines whether is the DRM format.
     * @param file
     * @return boolean Return true if the file is DRM format and file is not
     *         directory
     */
    public static boolean isDrm(File file) { 
        boolean result = false;
        // A directory is never DRM, whatever its name.
        if (!file.isDirectory()) {
            String filename = file.getName();
            // Only the name is tested, not the path, and lowercasing it first makes both tests
            // case-insensitive. "FLtrack.FL.DM" passes, while "track.fl.dm" fails because it lacks
            // the leading "fl".
            filename = filename.toLowerCase();
            if (filename.startsWith("fl") && filename.endsWith(".fl.dm")) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Determines whether is the memo format.
     * @param file
     * @return boolean Return true if the file is .note format
     */
    public static boolean isNotesFile(File file) {
    	String str = getFileExtendName(file.getPath());
    	if (str == null)
        {
            return false;
        }
        if (str.equalsIgnoreCase("note")) {
            return true;
        }
        return false;
    }
    
    public static boolean isCanCopy(File file){
    	return true;
    }

    /**
     * ActivityNotFoundException is dropped, so when no activity can handle the intent nothing
     * happens and the caller gets no signal. Other runtime exceptions still propagate.
     */
    public static void startActivityForSecurity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
           
        }
    }

    /**
     * IOException subclass, so a caller that catches IOException also catches it. The two
     * constructors mirror the parent's.
     */
    public static class MakeDirFailException extends IOException {
        public MakeDirFailException() {
            super();
        }

        public MakeDirFailException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Same shape as MakeDirFailException but a distinct type, so callers can catch delete failures
     * apart from other I/O errors.
     */
    public static class DeleteFailException extends IOException {
        public DeleteFailException() {
            super();
        }

        public DeleteFailException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Determines whether the file or folder can be sent by MMS.
     *
     * @param file
     * @return boolean
     */
    public static boolean isFileCanSendByMms(File file) {
        // Accepts the audio, video and picture groups plus vcf and vcs. The null check guards the
        // direct comparisons on str, since the group tests already return false on their own when
        // there is no dot.
        String str = getFileExtendName(file.getPath());
        if (str == null) {
            return false;
        }
        if(isMP3File(file) || isMP4File(file) || isPictureFile(file) || str.equalsIgnoreCase("vcf") || str.equalsIgnoreCase("vcs")) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether the file or folder can be sent by Email.
     *
     * @param file
     * @return boolean
     */
    public static boolean isFileCanSendByEmail(File file) {
        // Uses exactly the same rule as isFileCanSendByMms, so a file that can be sent one way can
        // be sent the other.
        String str = getFileExtendName(file.getPath());
        if (str == null) {
            return false;
        }
        if(isMP3File(file) || isMP4File(file) || isPictureFile(file) || str.equalsIgnoreCase("vcf") || str.equalsIgnoreCase("vcs")) {
            return true;
        }
        return false;
    }
    
    public static boolean isParentFile(File parent , File child) {
        String strchild = child.getPath();
        // The trailing slash keeps sibling prefixes out: "/a/bc" is not a child of "/a/b", and a
        // child equal to the parent is not a child either. Paths are compared as given, without
        // resolving "..", links or case.
        String strparent = parent.getPath() + "/";
        return strchild.startsWith(strparent);
    }

    public static boolean isEmpty(File file) {
        String[] filenames = null;
        // list() returns null when the file is not a directory or cannot be read, and that case
        // counts as empty, as does a directory with no entries.
        if (file.list() != null) {
            filenames = file.list();
            if ((filenames != null && filenames.length > 0)) {
                return false;
            }
        }
        return true;
    }

    public static void NotifyMediaToScan(Context context) {

    }

    private static void NotifyMediaToScanByFile(Context context, File file) {
        // One media-scanner request per file, addressed by a file URI built from its path.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    public static void NotifyMediaToScan(final Context context, final File inFile) {
        // Anonymous Thread subclass: start() lowers the priority to minimum and run() does the
        // recursive walk, so the caller returns at once.
        Thread scanThread = new Thread("NotifyMediaToScanThread") {
            @Override
            public synchronized void start() {
                super.start();
                // Priority is set after super.start(), so the walk may begin briefly at the
                // caller's priority.
                setPriority(Thread.MIN_PRIORITY);
            }

            @Override
            public void run() {
                NotifyMediaToScanByFileSystem(context, inFile);
                super.run();
            }
        };
        scanThread.start();
    }

    private static void NotifyMediaToScanByFileSystem(Context context, File infile) {
        // Depth-first walk: subdirectories recurse and regular files are broadcast. A null
        // listing, from a directory that is unreadable or gone, is skipped.
        if (infile.isDirectory()) {
            File[] fileList = infile.listFiles();
            if(fileList != null) {
                for (File child: fileList) {
                    if (child.isDirectory()) {
                        NotifyMediaToScanByFileSystem(context, child);
                    } else {
                        NotifyMediaToScanByFile(context, child);
                    }
                    try {
                        // The pause follows every entry, directories included, so a folder of 10
                        // entries adds at least 5 seconds. An interrupt only ends the current
                        // pause, and the loop goes on.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } else {
            NotifyMediaToScanByFile(context, infile);
        }
    }

    public static void NotifyMediaToScanAll(Context context, File file) {
        final String filePath = file.getPath();
        String path = "";
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        // Two ACTION_MEDIA_MOUNTED broadcasts follow. The first carries a URI built from path and
        // the second the external storage root, and both get the same FileChange extra.
        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(path)));
        intent.putExtra("FileChange", "FileManager");
        context.sendBroadcast(intent);
        Intent intent_sd = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(new File(sdcardPath)));
        intent_sd.putExtra("FileChange", "FileManager");
        context.sendBroadcast(intent_sd);
        }


    /**
     * The full path is passed both as the source file and as the description. A
     * FileNotFoundException, or an insert that fails and gives no URL, leaves the result null.
     */
    public static Uri insertImageToDatabase(ContentResolver cr, String imageFullPath, String imageName) {
        Uri uri = null;
        try {
             // insertImage reads the file at imageFullPath, adds it to the media store's images
             // with imageName as title, and returns the new content URL as a string.
             String url = MediaStore.Images.Media.insertImage(cr,imageFullPath,imageName,imageFullPath);
             if (url != null)
                 uri = Uri.parse(url);
        } catch (FileNotFoundException ex) {
        }
        return uri;
    }

    /**
     * A regular file gives its length, and anything else is summed recursively as a directory. A
     * directory holding files of 100 and 250 bytes and a subfolder with one 50-byte file gives
     * 400. A missing path lists as null and counts as 0.
     */
    public static long getFileSize(File file) {
        long totalCount = 0;
        if (file.isFile()) {
            totalCount = file.length();
        } else {
            if (file.listFiles() != null) {
                for (File f: file.listFiles()) {
                    totalCount += getFileSize(f);
                }
            }
        }
        return totalCount;
    }
}
