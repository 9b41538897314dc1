/*
 * Plain holder for one installed package's metadata: names, path, version, flags, icon, bitmap and
 * requested permissions.
 */
package com.zalmevik.cloud.space.local;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class AppInfo {
    public int versionCode = 0;
    public int flags = 0;
    public String appname = "";
    public String packagename = "";
    public String packagepath = "";
    public String versionName = "";
    public Drawable appicon = null;
    Bitmap bitmap;
    String[] permissions;
}
