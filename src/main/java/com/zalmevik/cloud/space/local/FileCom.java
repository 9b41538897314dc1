/*
 * Holds shared constants for local file handling: position and error codes, file-type codes, the
 * path separator used as the root, and string keys for file details, parameters and status text.
 */
package com.zalmevik.cloud.space.local;

import java.io.File;

public class FileCom
{	
	/**
	 * These are position markers plus an error code; FILE_ERR is negative, so it differs from both
	 * positions.
	 */
	public static final int FILE_BEGIN = 0;
	public static final int FILE_END = 1;
	public static final int FILE_ERR = -1;
	/**
	 * Stored as int, so it holds the dot's char code and compares directly with characters.
	 */
	public static final int FILE_DOT = '.';
	public static final int FILE_NAME_LENGTH_MAX = 254;
	
	public static final int FILE_TYPE_FILE = 1;
	public static final int FILE_TYPE_DIRECTORY = 2;
	public static final int FILE_TYPE_OTHER = 3;
	
	public static final String FILE_OBLIQUE = File.separator;
	/**
	 * The root path is simply the platform separator, "/" on Android.
	 */
	public static final java.lang.String FILE_ROOT = FILE_OBLIQUE;
	
	/**
	 * The OUT_ and PARAM_ values are string keys for file details and parameters.
	 */
	public static final String OUT_FIRST = "|";
	public static final String OUT_FILE_NAME = "name";
	public static final String OUT_FILE_SIZE = "size";
	public static final String OUT_FILE_TYPE = "type";
	public static final String OUT_FILE_PATH = "path";
	public static final String OUT_FILE_TIME = "time";
	public static final String OUT_FILE_LEVEL = "level";
	public static final String OUT_FILE_STATUS = "status";
	public static final String OUT_FILE_ERR_INFO = "err_info";
	
	/**
	 * PARAM_LEVEL and PARAM_PATH use the same strings as OUT_FILE_LEVEL and OUT_FILE_PATH, so the
	 * paired names are interchangeable as keys.
	 */
	public static final String PARAM_LEVEL = "level";
	public static final String PARAM_PATH = "path";
	public static final String PARAM_DEPTH = "depth";
	
	public static final String FILE_INFO = "info";
	
	public static final String SDCARD_STATUS_MOUNTED = "mounted";
	
	public static final String OUT_ERR_INFO_1 = "Can't access.";
}
