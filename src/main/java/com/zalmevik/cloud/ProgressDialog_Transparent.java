/*
 * Passes the caller's theme straight to ProgressDialog; every other behavior is inherited
 * unchanged.
 */
package com.zalmevik.cloud;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog with a see-through window, shown with the TransparentDialog style.
 */
public class ProgressDialog_Transparent extends ProgressDialog {

    public ProgressDialog_Transparent(Context context, int theme) {
        super(context, theme);
    }
}
