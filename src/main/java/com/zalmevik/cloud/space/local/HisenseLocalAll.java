/*
 * Entry screen that offers the phone's internal storage and the TF card, each behind a mount
 * check. A click opens the matching browser, LocalPhoneManager or TFFileManager, or, when that
 * storage is absent, shows an alert with the message placed in the file_delete_diag layout. The
 * action bar gets a bitmap background and a task-manager item that opens TaskManagerFr.
 */
package com.zalmevik.cloud.space.local;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.controller.TaskManagerFr;
import com.zalmevik.cloud.space.server.Util;

public class HisenseLocalAll extends Activity implements android.view.View.OnClickListener{
    public static String TAG = "HisenseLocalAll";
    private static final int MENU_ID_TASK_MANAGER = Menu.FIRST;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View mTitle = getLayoutInflater().inflate(R.layout.title, null);
        final ActionBar bar = getActionBar();
        // The resource is decoded into a Bitmap and wrapped in a drawable so it can serve as the
        // action bar background.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_for_title_bg);    
        bar.setBackgroundDrawable(new BitmapDrawable(b));
        setContentView(R.layout.hisense_local_all);
        findViewById(R.id.all_for_local).setOnClickListener(this);
        findViewById(R.id.all_for_tf).setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
        case R.id.all_for_local:
        	// Internal storage also counts as present when it is mounted read-only, unlike the TF
        	// check below.
        	if(!internalCardMounted()) {
        		String msg = getString(R.string.local_internal_noexisted);
                LayoutInflater factory = LayoutInflater.from(HisenseLocalAll.this);
                View detailView = factory.inflate(R.layout.file_delete_diag, null);
                TextView msgTxt = (TextView) detailView.findViewById(R.id.diag_delete);
                msgTxt.setText(msg);
                new AlertDialog.Builder(HisenseLocalAll.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.local_alarm_dlg)
                .setView(detailView)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null).show();
                // Each branch ends in break, so the internal-storage case never falls through into
                // the TF case.
                break;
        	} else {
                startActivity(new Intent(HisenseLocalAll.this, LocalPhoneManager.class));
                break;
        	}
        case R.id.all_for_tf:
        	// Only MEDIA_MOUNTED passes here, so a read-only or removed card shows the alert
        	// instead.
        	if(!tfCardMounted()) {
        		String msg = getString(R.string.local_sd_noexisted);
                LayoutInflater factory = LayoutInflater.from(HisenseLocalAll.this);
                View detailView = factory.inflate(R.layout.file_delete_diag, null);
                TextView msgTxt = (TextView) detailView.findViewById(R.id.diag_delete);
                msgTxt.setText(msg);
                new AlertDialog.Builder(HisenseLocalAll.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.local_alarm_dlg)
                .setView(detailView)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null).show();
                break;
        	} else {
                startActivity(new Intent(HisenseLocalAll.this, TFFileManager.class));
                break;
        	}
        default:
            break;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Menu.FIRST gives the item the id that onOptionsItemSelected matches on, and
        // SHOW_AS_ACTION_ALWAYS puts it directly in the action bar.
        MenuItem item = menu.add(Menu.NONE, MENU_ID_TASK_MANAGER, Menu.NONE, R.string.menu_task_manager);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.title_taskmgr_button);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc  = false;
        switch (item.getItemId()) {
        case MENU_ID_TASK_MANAGER:
            Intent intent = new Intent(this, TaskManagerFr.class);
            startActivity(intent);
            rc = true;
            break;
        default:
            // Unknown items go to the framework so its default handling still applies.
            rc =  super.onOptionsItemSelected(item);
        }
        return rc;
    }
    public static boolean tfCardMounted() {
    	// Reads the primary external storage state, which this screen treats as the TF card.
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    public static boolean internalCardMounted() {
		boolean mounted = false;
		// The state string comes from Util, and null is treated as not mounted.
		String phstate = Util.getPhoneStorageState();
		if (phstate != null
				&& (phstate.equals(Environment.MEDIA_MOUNTED) 
						|| phstate
						.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
			mounted = true;
		}
		return mounted;
	}
}
