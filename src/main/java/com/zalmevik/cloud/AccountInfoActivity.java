/*
 * Shows the account's cloud storage usage as preference summaries and lets the user pick a
 * download storage location. onCreate builds the screen from R.xml.account_info and sets up the
 * download-path list. It then creates a CapacityMonitor and starts a capacity request through the
 * shared Controller, showing a non-cancelable spinner. When the monitor reports completion, it
 * posts a message to mHandler. The handler builds a DiskUsageInfo from the monitor's totals and
 * calls showAccountInfo on the UI thread, which fills in the summaries and dismisses the spinner.
 * The refresh menu item repeats the same request.
 */
package com.zalmevik.cloud;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.hitv.hicloud.bean.storage.DiskUsageInfo;
import com.zalmevik.hitv.hicloud.bean.storage.MemoryInfo;

import java.util.List;

public class AccountInfoActivity extends PreferenceActivity {
    /**
     * Keys of preferences declared in R.xml.account_info; setStringSummary looks each one up by
     * key, so every key used must exist in that resource.
     */
    private static final String KEY_USER = "user";
    private static final String KEY_USED = "used";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_FREE = "free";
    private static final String KEY_PIC = "pic";
    private static final String KEY_MUSIC = "music";
    private static final String KEY_VIDEO = "video";
    private static final String KEY_BACKUP = "backup";
    private static final String KEY_APP = "app";
    private static final String KEY_DOWNLOAD_PATH = "download_path";

    /**
     * Created once in onCreate and reused for every refresh; mHandler reads its used and total
     * values after each completed request.
     */
    private CapacityMonitor mMonitor;
    /**
     * Spinner shown while a capacity request is pending; null when none is shown.
     */
    private ProgressDialog mDlg;
    private ListPreference mDownloadPathPref;

    /**
     * Preference change listener
     */
    private final Preference.OnPreferenceChangeListener mPreferenceChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object objValue) {
            // getValue is non-null here because onCreate sets a value before attaching this
            // listener. The listener sets and saves the new value itself and returns false, so the
            // framework does not apply the change again. Picking the already selected entry does
            // nothing.
            ListPreference lp = (ListPreference) preference;
            if (!lp.getValue().equals(objValue)) { // Newly choosen
                lp.setValue((String) objValue);
                
                if (mDownloadPathPref != null) {
                    // Runs after setValue so the summary shows the label of the newly chosen
                    // entry.
                    mDownloadPathPref.setSummary(mDownloadPathPref.getEntry());
                }

                // Entry values must be decimal integers, or Integer.valueOf throws
                // NumberFormatException; for example, choosing the entry whose value is "1" saves
                // 1.
                int val = Integer.valueOf((String) objValue);
                Utility.saveCloudDownloadStoragePath(AccountInfoActivity.this, val);
            }
            return false;
        }
    };

    /**
     * Created during activity construction on the UI thread, so messages that CapacityMonitor
     * posts from any thread are handled on the UI thread, where showAccountInfo may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Posted by CapacityMonitor when a request ends, with arg1 set to 1 on success. Free
            // space is derived rather than reported: a total of 1000 and used of 300 give a free
            // value of 700.
            case 1:
                DiskUsageInfo info = new DiskUsageInfo();
                info.setMemUsed(mMonitor.getUsed());
                info.setMemTotal(mMonitor.getTotal());
                info.setMemFree(mMonitor.getTotal() - mMonitor.getUsed());
                showAccountInfo(msg.arg1 == 1, info);
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        ActionBar actionBar = getActionBar();
        BitmapDrawable actionbarBg = new BitmapDrawable(BitmapFactory.decodeResource(
                getResources(), R.drawable.cloud_for_title_bg));
        // getActionBar returns null when the theme has no action bar, so the background is applied
        // only when one exists.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(actionbarBg);
        }
        
        addPreferencesFromResource(R.xml.account_info);
        
        // Download path preference
        mDownloadPathPref = (ListPreference)findPreference(KEY_DOWNLOAD_PATH);
        // When Util.getPhoneStoragepath returns null, the download-path preference is removed from
        // the screen and never gets a listener or value.
        if (Util.getPhoneStoragepath() == null) {
            PreferenceScreen root = getPreferenceScreen();
            if (root != null) {
                root.removePreference(mDownloadPathPref);
            }
        } else {
            mDownloadPathPref.setOnPreferenceChangeListener(mPreferenceChanged);
            // The value is set before getEntry is read below, so the summary shows the label that
            // matches the saved path.
            mDownloadPathPref.setValue(Integer.toString(
                    Utility.getCloudDownloadStoragePath(this)));
            mDownloadPathPref.setSummary(mDownloadPathPref.getEntry());
        }

        // The monitor must exist before refreshAccountInfo hands it to the Controller.
        mMonitor = new CapacityMonitor(Controller.instance());
        refreshAccountInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the id that onOptionsItemSelected matches to trigger a refresh.
        MenuItem item = menu.add(Menu.NONE, 1, 0, R.string.menu_refresh);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.title_refresh_button_normal);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case 1:
            result = true;
            refreshAccountInfo();
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * Sets a preference summary by key; on a RuntimeException it logs the key and retries with an
     * empty summary.
     */
    private void setStringSummary(String preference, String value) {
        try {
            findPreference(preference).setSummary(value);
        } catch (RuntimeException e) {
            Utility.w("Cloud", "preference: " + preference);
            findPreference(preference).setSummary("");
        }
    }

    /**
     * Starts the asynchronous capacity request and shows the spinner; the result arrives later
     * through CapacityMonitor and mHandler.
     */
    private void refreshAccountInfo() {
        Controller.instance().requestObtainCapacity(mMonitor);
        showDlg(true);
    }

    /**
     * Always dismisses the spinner first. On success it fills in the user name, the total, used
     * and free sizes, and then the per-type usage from info's memory list. On failure it only
     * shows a toast and leaves the old summaries in place.
     */
    private void showAccountInfo(boolean result, DiskUsageInfo info) {
        showDlg(false);
        if (result) {
            // The user name comes from HiCloud's token rather than from info, so it is filled in
            // even when info is null.
            setStringSummary(KEY_USER, HiCloud.getToken().username);
            if (info != null) {
                String total = Util.convertFileSize(info.getMemTotal());
                String used = Util.convertFileSize(info.getMemUsed());
                String free = Util.convertFileSize(info.getMemFree());
                setStringSummary(KEY_USED, used);
                setStringSummary(KEY_TOTAL, total);
                setStringSummary(KEY_FREE, free);

                List<MemoryInfo> list = info.getMemoryInfos();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        MemoryInfo minfo = list.get(i);
                        String type = minfo.getFileType();
                        long use = minfo.getTypeUsed();
                        String formatuse = Util.convertFileSize(use);

                        Utility.w("Cloud", "type: " + type + " used:" + use
                                + "format: " + formatuse);
                        
                        // Only these type codes have a matching preference; any other code is
                        // logged and skipped.
                        if (type.equals("1")) {
                            setStringSummary(KEY_PIC, formatuse);
                        } else if (type.equals("2")) {
                            setStringSummary(KEY_MUSIC, formatuse);
                        } else if (type.equals("3")) {
                            setStringSummary(KEY_VIDEO, formatuse);
                        } else if (type.equals("6")) {
                            setStringSummary(KEY_BACKUP, formatuse);
                        } else if (type.equals("8")) {
                            setStringSummary(KEY_APP, formatuse);
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.request_account_info_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passing true builds and shows a new non-cancelable spinner. Passing false dismisses the
     * current spinner if it is showing, ignores any exception from dismiss, and clears mDlg so a
     * second false call does nothing.
     */
    private void showDlg(boolean bShow){
        if(bShow){
            String message = getString(R.string.refreshing);
            mDlg = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            mDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDlg.setCancelable(false);
            mDlg.setMessage(message);
            mDlg.show();
        }else{
            if (mDlg != null) {
                if (mDlg.isShowing()) {
                    try {
                        mDlg.dismiss();
                    } catch (Exception e) {
                    }
                }
                mDlg = null;
            }
            
        }
    }

    /**
     * Receives status callbacks for the capacity command; as an inner class of the activity it
     * reaches mHandler directly.
     */
    public class CapacityMonitor extends Controller.MonitorCommandObtainCapacity {
        public CapacityMonitor(Controller m) {
            // The superclass is an inner class of Controller, so the qualified m.super() binds it
            // to the Controller instance passed in.
            m.super();
        }

        @Override
        public void onStatusChanged(int id, int status) {
            Log.w("onStatusChanged", "id==" + id);

            // Status 1 is ignored. Status 2 marks the request as finished, and only then is the
            // success flag forwarded to the UI thread as message what 1.
            switch (status) {
            case 1:
                break;

            // 2: request finished
            case 2:
                boolean result = isSuccess();
                Utility.i("Cloud", "-----------result: " + result);

                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = result ? 1 : 0;
                mHandler.sendMessage(msg);

            default:
                break;
            }
        }

    }

}
