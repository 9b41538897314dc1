package com.zalmevik.cloud.space.server;

import android.app.ProgressDialog;
import android.content.Context;

import com.zalmevik.cloud.ProgressDialog_Transparent;
import com.zalmevik.cloud.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one non-cancelable progress dialog per Context. It is created on first use, reused by
 * later show calls and released by the hide call.
 */
public class CloudFileOpInprogressDialog
{
    /**
     * Keyed by Context, so each activity gets its own dialog. Hiding removes the entry, so the
     * map keeps no activity whose dialog is gone.
     */
    private static Map<Context, ProgressDialog> dlgMap = new HashMap<Context, ProgressDialog>();
    private static ProgressDialog getDlg(Context activity)
    {
        ProgressDialog dlg;
        if (dlgMap.get(activity) != null)
        {
            dlg = dlgMap.get(activity);
        }
        else
        {
            dlg = new ProgressDialog_Transparent(activity, R.style.TransparentDialog);
            dlg.setCancelable(false);
            dlgMap.put(activity, dlg);
        }

        return dlg;
    }

    /**
     * True shows the dialog. False dismisses it, and any exception from dismiss is swallowed so
     * hiding never throws to the caller.
     */
    public static void showDlg(Context activity, boolean bShow)
    {
        ProgressDialog dlg = getDlg(activity);
        if (dlg != null)
        {
            if (bShow)
            {
                dlg.show();
            }
            else if (dlg != null)
            {
                try
                {
                    dlg.dismiss();
                }
                catch (Exception ex)
                {

                }
                dlgMap.remove(activity);
            }
        }
    }
}
