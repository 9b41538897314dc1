/*
 * Keeps the two tab pages in a fixed array and swaps them by attaching and detaching, so each page
 * instance survives tab switches. onCreate fills two static fields before calling super, and other
 * backup code reads them. Those fields therefore hold meaningful values only after this activity
 * has been created.
 */
package com.zalmevik.cloud.backup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.Util;

/**
 * The backup screen, opened from the main screen: a "Back up" tab (BackupFragment) and a
 * "Restore" tab (RecoverFragment). It sets the local backup root and the connectivity service
 * that the backup classes read, and hands the Back key to the restore list first.
 */
public class MainBackUpActivityFR extends Activity implements ActionBar.TabListener {

    /** Local backup root; its last segment "backup" maps onto CloudFSAgent.BACKUP_CLOUD_ROOT. */
    public static String DEFAULT_BACKUP_ROOT_DIR = Util.getLocalPathForCloudRoot() + "/backup";
    /**
     * Null until onCreate has run once.
     */
    public static ConnectivityManager conMan;

    /**
     * Index matches tab position: 0 is the backup page and 1 the restore page, and onKeyDown
     * relies on index 1 being a RecoverFragment.
     */
    private final Fragment[] pages = { new BackupFragment(), new RecoverFragment() };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Computed again here, not only when the class first loads, so the path is read afresh
        // each time the screen is created.
        DEFAULT_BACKUP_ROOT_DIR = Util.getLocalPathForCloudRoot() + "/backup";
        conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        super.onCreate(savedInstanceState);
        setTitle(R.string.backup_title);
        ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.addTab(bar.newTab().setText(R.string.backup_tab).setTabListener(this));
        bar.addTab(bar.newTab().setText(R.string.restore_tab).setTabListener(this));
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        Fragment page = pages[tab.getPosition()];
        // A page shown before is only detached by onTabUnselected, so it is reattached. On its
        // first selection it is neither added nor detached, so it is added to the content view.
        if (page.isDetached()) {
            ft.attach(page);
        } else {
            ft.add(android.R.id.content, page);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.detach(pages[tab.getPosition()]);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        RecoverFragment recover = (RecoverFragment) pages[1];
        if (keyCode == KeyEvent.KEYCODE_BACK && recover.isVisible() && recover.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
