/*
 * Shows the backup files of one backup directory as a checkable list, and starts restores or
 * deletes from it. onCreate reads the directory from the intent and builds the adapter and a
 * handler. When the adapter reports that the directory needs syncing, onResume shows a progress
 * dialog and runs the sync on a worker thread, which reports back through CloudHandler messages.
 * The handler closes the dialog, reloads the list and finishes the activity when no file is left
 * or the sync aborted. Chosen rows go to RecoverOperateActivity as one path or an array of paths.
 */
package com.zalmevik.cloud.backup;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;

public class RecoverMinorListActivity extends ListActivity{
	private final static String TAG = "RecoverMinorListActivity";
	/**
	 * Owns the file list and the sync calls; the activity and the adapter call back and forth,
	 * since the adapter also calls restoreFile(String[]) on this activity.
	 */
	private RecoverMinorListAdapter mOnlyAdapter;

	/**
	 * Set when the user confirms cancelling the sync; the ABORT case reads it to skip the abort
	 * toast, then clears it.
	 */
	private boolean userCancel;
    /**
     * Null until onResume starts a sync and never set back to null, so one activity instance
     * starts at most one sync.
     */
    private SyncProgress mProgressDialog = null;
    /**
     * Message codes handled by CloudHandler; the browse-end and abort codes are also handed to the
     * sync through CloudNotify.
     */
    public static final int EVENT_CLOUD_BROWSE_END = 0;
    public static final int EVENT_CLOUD_ABORT = 1;
    public static final int EVENT_CLOUD_NOFILE = 2;
    private CloudHandler mHandler;

	public static final int DEFAULT_MODE = 0;
	public static final int PICKER_DELETE_MODE = 1;

    /**
     * Menu item ids that onContextItemSelected matches to choose restore or delete.
     */
    private static final int CONTEXT_MENU_ID_RESTORE = Menu.FIRST;
    private static final int CONTEXT_MENU_ID_DELETE = Menu.FIRST +1;

	private static final boolean LOCAL_DEBUG = true;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Utility.d(TAG, "onCreate");

		Intent it = getIntent();
		// The extra gets a leading "/" added, e.g. "a/b" becomes "/a/b".
		String dirname = "/" + it.getStringExtra("com.zalmevik.cloud.backup.filename");

		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cloudbackup_restore);
		TextView tv = (TextView)findViewById(R.id.user_id);
		// The header shows the last path segment: "/a/b" splits into "", "a", "b", so "b" is
		// shown.
		String[] s = dirname.split("/");
		tv.setText(s[s.length-1]);
        Button button = (Button)findViewById(R.id.backup_main);
        button.setOnClickListener(new View.OnClickListener()
        {
    	    @Override
    		public void onClick(View v)
    		{
                Utility.d(TAG, "onClick view id is: " + v.getId());
                // Restores every checked row; the adapter collects the checked positions and calls
                // restoreFile(String[]).
                mOnlyAdapter.restoreOption();
    		}
        });
		// Multiple choice mode makes the ListView keep the checked positions, which the adapter
		// reads to draw the check marks and to collect the restore targets.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mOnlyAdapter = new RecoverMinorListAdapter(this, dirname);
		setListAdapter(mOnlyAdapter);
		// Long-pressing a row then builds its menu in onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
        // Built on the main thread, so the handler is bound to the main looper and the worker's
        // messages are handled there.
        mHandler = new CloudHandler();
	}

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // needSyncDir is true only when a "TBD" file sits in the directory; otherwise it loads the
        // list itself and no dialog is shown.
        if(mProgressDialog == null && mOnlyAdapter.needSyncDir()) {
        	mProgressDialog = new SyncProgress(this);
        	mProgressDialog.setMessage(this.getString(R.string.backup_downloading));
        	mProgressDialog.setCanceledOnTouchOutside(false);
        	mProgressDialog.show();
        	
            // The download blocks, so it runs off the main thread. Looper.prepare lets this thread
            // create Handlers. The looper is quit before Looper.loop, so the loop returns and the
            // thread ends, letting this activity go.
            new Thread() {
                public void run() {
                    Looper.prepare();
                    // Gives the sync the handler and the codes to post on completion and on
                    // failure.
                    CloudNotify cn = new CloudNotify();
                    cn.mHandler = mHandler;
                    cn.event = EVENT_CLOUD_BROWSE_END;
                    cn.failevent = EVENT_CLOUD_ABORT;

                    // Messages are handled in the order they are sent, so on failure ABORT is
                    // handled before the BROWSE_END posted just after it.
                    if(!mOnlyAdapter.syncDir(cn)) {
                    	mHandler.sendMessage(mHandler.obtainMessage(EVENT_CLOUD_ABORT));
                    }
                    
                    mHandler.sendMessage(mHandler.obtainMessage(EVENT_CLOUD_BROWSE_END));
                    if(mProgressDialog != null) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        Log.d(TAG, "onCreateContextMenu " + menuInfo);
        AdapterView.AdapterContextMenuInfo info;
        try {
            // A menuInfo of another type gives no context menu.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.d(TAG, "onCreateContextMenu bad menuInfo", e);
            return;
        }
        // The header shows the raw file name, not the display label.
        String mCurrentItem = (String) mOnlyAdapter.getItem(info.position);

        menu.setHeaderTitle(mCurrentItem);
        // Add a menu item to restore the file
        menu.add(Menu.NONE, CONTEXT_MENU_ID_RESTORE, Menu.NONE,
                R.string.restore);
        menu.add(Menu.NONE, CONTEXT_MENU_ID_DELETE, Menu.NONE,
                R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.d(TAG, "onContextItemSelected bad menuInfo", e);
            return false;
        }

        // This is the directory path plus "/" plus the row's name.
        String fileName = mOnlyAdapter.getCurrentPath(info.position);
        Log.d(TAG, "onContextItemSelected fileName: " + fileName);

        switch (item.getItemId()) {
        case CONTEXT_MENU_ID_RESTORE:
            Log.d(TAG, "onContextItemSelected CONTEXT_MENU_ID_RESTORE");
            restoreFile(fileName);
            break;
        case CONTEXT_MENU_ID_DELETE:
            // Deletion asks for confirmation first; Cancel does nothing.
            AlertDialog alertdiag = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete_confirm_alert_title)
                .setMessage(R.string.delete_confirm_alert_msg)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dlg, int which) { 
                    	BackupFilesManager.getInstance().deleteFile(fileName);
                    	// Checked positions are list indexes, and after the reload they would
                    	// point at different files.
                    	getListView().clearChoices();
                    	// sortImpl returns true when the reloaded list is empty, and the screen
                    	// then closes with a toast.
                    	if (mOnlyAdapter.sortImpl()) {
                            Toast.makeText(getApplicationContext(), R.string.no_file_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                })
                .create();
            alertdiag.show();
            break;
        default:
            return false;
        }

        return true;
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d(TAG, "+++onListItemClick +++"
				+" v:"+v+" position: "+position+" id: "+id);
    // The adapter starts in picker mode, so here a tap toggles the row's check; in default mode a
    // tap restores that file at once.
    if(mOnlyAdapter.getShowMode() == RecoverMinorListAdapter.DEFAULT_MODE){
         String fileName = mOnlyAdapter.getCurrentPath(position);        
         Log.d(TAG, "onListItemClick fileName: " + fileName);
         restoreFile(fileName);
		}else{
    	   	Log.d(TAG, "onListItemClick multi-selected mode");
    	    mOnlyAdapter.onListItemClick(l, v, position, id);
    	}
		    
	}

	/**
	 * One path is sent under the "filename" extra; the array overload below uses "filenames".
	 */
	public void restoreFile(String fileName) {
	     final Intent intent = new Intent("android.intent.action.RESTORE");
		 intent.setClassName(this, RecoverOperateActivity.class.getName());

         intent.putExtra("com.zalmevik.cloud.backup.filename", fileName);
         startActivity(intent);
    }

    public void restoreFile(String[] fileName) {
        Intent intent = new Intent("android.intent.action.RESTORE");
        intent.setClassName(this, RecoverOperateActivity.class.getName());

        intent.putExtra("com.zalmevik.cloud.backup.filenames", fileName);
        startActivity(intent);
    }

    /**
     * Runs on the main thread, so it can touch the dialog, the list and the activity.
     */
    private class CloudHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case EVENT_CLOUD_BROWSE_END:
                Log.d(TAG, "EVENT_CLOUD_BROWSE_END");
                if (mProgressDialog != null) {
                    // The worker thread also dismisses the dialog, so dismiss can run twice; any
                    // exception it throws is swallowed.
                    try {
                        mProgressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                // Reloads the now-synced directory; an empty result closes the screen.
                if (mOnlyAdapter.sortImpl()) {
                    Toast.makeText(getApplicationContext(), R.string.no_file_found, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case EVENT_CLOUD_ABORT:
                Log.d(TAG, "EVENT_CLOUD_ERROR");
                if (mProgressDialog != null) {
                    try {
                        mProgressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                // A cancel the user confirmed ends quietly; the flag is reset so a later abort is
                // reported again.
                if (!userCancel){
                	Toast.makeText(getApplicationContext(), R.string.cloud_file_abort_msg, Toast.LENGTH_SHORT).show();
                }
                userCancel = false;
                finish();
                break;
            // Treated as an empty directory: toast and finish, without reloading the list.
            case EVENT_CLOUD_NOFILE:
                Utility.d(TAG, "EVENT_CLOUD_NOFILE");
                if (mProgressDialog != null) {
                    try {
                        mProgressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                Toast.makeText(getApplicationContext(), R.string.no_file_found, Toast.LENGTH_SHORT).show();
                finish();
                break;
            
            default:
                Utility.e(TAG, "unknow message: " + msg.what);
                break;            
            }
        }
    }

    /**
     * A progress dialog whose back key asks for confirmation instead of closing it.
     */
    private class SyncProgress extends ProgressDialog{
    	Context context;
    	
        public SyncProgress(Context context) {
            super(context,AlertDialog.THEME_HOLO_LIGHT);
            this.context = context;
        }
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            Utility.e(TAG,"Showconnectprogress keyCode "+keyCode);
            // Returning true consumes the back key, so the dialog stays open while the
            // confirmation is shown.
            if(mProgressDialog != null && keyCode == KeyEvent.KEYCODE_BACK)
            {
                new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.sync_confirm_alert_title)
                .setMessage(R.string.sync_confirm_alert_msg)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok,new   DialogInterface.OnClickListener() {
                    @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                        Utility.d(TAG,"sync canceled.");
                        // userCancel is set before syncCancel, so an ABORT that follows the cancel
                        // shows no toast.
                        userCancel = true;
                        mOnlyAdapter.syncCancel();
                    }    
                }).show();
    		  Utility.d(TAG,"alert dialog showed.");
              return true;
            }
            // Keys other than back get no special handling.
            return false;
        }
    }

}
