/*
 * Lists the contents of a Notes upload folder on external storage and lets the user browse it.
 * Tapping a folder descends into it, Back climbs toward the upload root, and tapping a file opens
 * a detail dialog that can hand a notes file to a viewer. Checking rows starts a contextual action
 * mode that can share the selected files or delete the selected files and folders after a
 * confirmation. mCurrentDir is the shared state: clicks, Back, the mount receiver and onResume
 * change it, and each of them then calls updateListView so the adapter reloads that folder. The
 * receiver is registered in onResume and unregistered in onStop.
 */
package com.zalmevik.cloud.space.local;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class LocalNotesListManager extends ListActivity {
	
	public static final String TAG = "TFFileManager";
	
	private static final String[] projection = {"_data"};
	
	private ProgressDialog mProgDlg;
	/**
	 * Starts as the external storage root. onCreate appends the upload suffix once, and the mount
	 * receiver and Back handling both build paths from that result.
	 */
	String uploadRootPath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Folder the list shows, or null when no card is mounted. Each change is followed by
	 * updateListView so the adapter reads the new folder.
	 */
	private File mCurrentDir = null;
	private boolean mAppStyle_Apps = false;
	private boolean mMultiDelete = false;
	private boolean mAllowZipfile = false;
	private boolean mLaunchByOther;
	private String mFileType;

	private FileListAdapter mOnlyAdapter;
	
	private static final int MENU_ID_NEW_FILE = Menu.FIRST;
	private static final int MENU_ID_REFRESH = Menu.FIRST + 0;
	
	private static final int MENU_ID_DEL_ALL = Menu.FIRST + 1;
	private static final int MENU_ID_PROP = Menu.FIRST + 2;
	private static final int MENU_ID_PASTE = Menu.FIRST + 3;
	private static final int MENU_ID_SORT = Menu.FIRST + 4;
	private static final int MENU_ID_MEMORY = Menu.FIRST + 9;
	private static final int MENU_ID_SELECT_DEL = Menu.FIRST + 5;
	private static final int MENU_ID_SELECT_DEL_CONFIRM = Menu.FIRST + 6;
	private static final int MENU_ID_SELECT_DEL_SELECT_ALL = Menu.FIRST + 7;
	private static final int MENU_ID_SELECT_DEL_CANCEL_SELECT = Menu.FIRST + 8;
	
	private static final int CONTEXT_MENU_ID_SET_RINGTONE_INCALL = 0;
	private static final int CONTEXT_MENU_ID_SET_RINGTONE_NOTIFY = 1;
	
	private static final int CONTEXT_MENU_ID_CUT = Menu.FIRST + 20;
	private static final int CONTEXT_MENU_ID_COPY = Menu.FIRST + 21;
	private static final int CONTEXT_MENU_ID_PASTE = Menu.FIRST + 22;
	private static final int CONTEXT_MENU_ID_RENAME = Menu.FIRST + 23;
	private static final int CONTEXT_MENU_ID_PROP = Menu.FIRST + 24;
	private static final int CONTEXT_MENU_ID_SET_RINGTONE = Menu.FIRST + 25;
	private static final int CONTEXT_MENU_ID_SET_AS = Menu.FIRST + 26;
	private static final int CONTEXT_MENU_ID_SENDFILE = Menu.FIRST + 27;
	private static final int CONTEXT_MENU_ID_DELETE = Menu.FIRST + 28;
	
	public String getMimeTypeFromFileName(String path) {
		String type = null;
		String fileName = path;
		String extension = getFileExtendName(fileName);
	
		if (extension == null) {
			type = "*/*";
		} else {
			extension.toLowerCase();
			if (type == null) {
				type = "*/*";
			}
		}
		return type;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_tf_file_manager);
		
		// With a storage root of /sdcard, the field becomes /sdcard/HiCloud/Notes/Upload, and
		// listing starts there.
		uploadRootPath += "/HiCloud/Notes/Upload";
		mCurrentDir = new File(uploadRootPath);
		
		if (!mLaunchByOther) {
			getListView().setOnCreateContextMenuListener(this);
		}
		
		//设置多选
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		mOnlyAdapter = new FileListAdapter(this);
		// The first load passes a null folder. onResume runs after onCreate and reloads with
		// mCurrentDir.
		mOnlyAdapter.sortImpl(null, mFileType);
		setListAdapter(mOnlyAdapter);
		
		ActionBar actionBar = getActionBar();
		Bitmap b = BitmapFactory.decodeResource(this.getResources(), R.drawable.cloud_for_title_bg);
		BitmapDrawable bd = new BitmapDrawable(b);
		actionBar.setBackgroundDrawable(bd);
		
		allFileList = this.getListView();
		// This replaces the CHOICE_MODE_MULTIPLE set above, so checking a row starts the
		// contextual action mode handled by SelectModeCallback.
		allFileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		allFileList.setMultiChoiceModeListener(new SelectModeCallback());
	}
	
	public void updateListView() {
		mOnlyAdapter.sortImpl(mCurrentDir, mFileType);
	}
	
	public void updateTitle() {
		
		if (mCurrentDir == null) {
			this.getParent().setTitle(this.getString(R.string.app_name));
		} else {
			
		    String title  = mCurrentDir.getPath();
		    String sdcardPath = new String("/mnt/sdcard");
		    
			// Matching uses the literal /mnt/sdcard path. The upload root itself shows the app
			// name. A subfolder drops the 11 characters of /mnt/sdcard, so
			// /mnt/sdcard/HiCloud/Notes/Upload/a becomes /HiCloud/Notes/Upload/a.
			if(title.equals("/mnt/sdcard/HiCloud/Notes/Upload")){
				title = this.getString(R.string.app_name);
				this.getParent().setTitle(title);
			} else if (title.contains("/mnt/sdcard/HiCloud/Notes/Upload")) {
				title = title.substring(sdcardPath.length());
				this.getParent().setTitle(title);
			} else {
				this.getParent().setTitle(this.getString(R.string.app_name));
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// With no card, the folder is cleared and the empty view shows the no-card text, so the
		// list has nothing to show.
		if (!tfCardMounted()) {
			mCurrentDir = null;
			((TextView) findViewById(android.R.id.empty)).setText(R.string.no_card);
			
			updateListView();

		}
		
		updateListView();
		
		//注册广播监听器
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry file: URIs, and an IntentFilter that carries data actions
		// without this scheme would not match them.
		filter.addDataScheme("file");
		this.registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		//删除广播监听器
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. The catch keeps onStop from failing in that case.
			this.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * position is not read here. The method only reloads the current folder.
	 */
	private void fileSort(int position) {
		updateListView();
	}
	
	private static Boolean allDot(String filename) {
		// Returns true only when the name has at least one dot and nothing else. For example, ".."
		// gives true, "a." gives false and "" gives false.
		String temp = filename.replaceAll("\\.", "");
		if ((filename.indexOf(".")) != -1 && temp.equals("")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean tfCardMounted() {
		// A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY, so this returns false for it.
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
	
	public static String getFileExtendName(String filename) {
		// Returns the text after the last dot. "a.tar.gz" gives "gz", "a." gives "" and "notes"
		// gives null.
		int pos = filename.lastIndexOf('.');
		if (pos == -1) {
			return null;
		} else {
			return filename.substring(pos + 1);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The name is read from the row's ViewHolder tag, not from the adapter data, and is
		// resolved against the folder being shown.
		String itemStr = ((FileListAdapter.ViewHolder)v.getTag()).filename.getText().toString();
		File f = new File(mCurrentDir, itemStr);
				
	    if (f.isDirectory()) {
			mCurrentDir = new File(mCurrentDir.getPath() + "/" + itemStr);
			updateListView();
			getListView().setSelection(0);
		} else {
			createFileDetailDlg(f).show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mCurrentDir != null) {
				String parentPathName = mCurrentDir.getParentFile().getPath();
				String currentFileName = new String(mCurrentDir.getName());  //获取当前所在文件夹名称
				
				// Back only climbs while the parent is inside the Upload tree. At the Upload root
				// the parent is the Notes folder, so the key falls through to the default
				// handling, as it also does when no card is present (mCurrentDir null).
				if (!parentPathName.equals(new File(uploadRootPath).getParent())) {
					mCurrentDir = new File(parentPathName);
					updateListView();
					// After the parent folder reloads, the row of the folder just left is
					// selected. Leaving Upload/a/b shows Upload/a with "b" selected.
					int i = ((FileListAdapter)getListAdapter()).getItemIndex(currentFileName);   
					getListView().setSelection(i);
					return true;
				}
			}
			break;
		}
		
		rc = super.onKeyDown(keyCode, event);
		
		return rc;
	}
	
	public void uploadFileItem(Context mContext, final HashSet<String> filePaths){
		ArrayList<Uri> uriList = new ArrayList<Uri>();
		// Folders in the set are skipped, so only plain files become file: URIs for the share.
		for(String filePathToUploadItem:filePaths){
			File uploadFile = new File(filePathToUploadItem);
			if(!uploadFile.isDirectory()){
				Uri uri = Uri.fromFile(uploadFile);
				uriList.add(uri);
			}
		}
		
		// If nothing is left, for example when only folders were selected, a toast is shown
		// instead of a share.
		if (uriList != null && uriList.size() > 0) {
			Util.doShare(mContext, uriList);
		} else {
			Toast.makeText(this, R.string.local_folder_fail, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	public void deleteFileItem(Context mContext, final HashSet<String> filePaths){
		// Folders go through the recursive delete and files through a single delete. The list
		// reloads once, after every path has been handled.
		for(String filePathToDeleteItem:filePaths){
			File dir = new File(filePathToDeleteItem);
			
				if(dir.isDirectory()){
					this.deleteDirEx(dir);
				} else {
					try{
						if (!dir.delete())
							throw new Exception("Delete file fail, file path : " + dir.getPath());
					}catch(Exception e){
					}
				}
			}
		updateListView();
	}
	
	private static void deleteDirEx(File dir) {
		if (dir.isDirectory()) {
			// A first delete succeeds only on an empty folder. Otherwise each child is removed
			// depth-first, and the folder is deleted again afterwards.
			if (dir.delete())
				return;
			String[] child = dir.list();
			if (child != null) {
				for (int eachFile = 0; eachFile < child.length; eachFile++) {
					deleteDirEx(new File(dir, child[eachFile]));
				}
			} else {
				// list() returns null when the folder cannot be read. Then only a direct delete of
				// the folder is tried.
				dir.delete();
			}
			
			if (!dir.delete()) {
				
			}
		} else {
			dir.delete();
		}
	}
	
	//本地打开文件
	private void openFile(String docSelected){
		File fileLoc = new File(docSelected);
		try {
			// Only files that FileOperation.isNotesFile accepts are sent to a viewer, with type
			// application/note. If no activity handles that type, startActivity throws and the
			// same toast appears.
			if(FileOperation.isNotesFile(fileLoc)){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(fileLoc);
				intent.setDataAndType(data, "application/note");
				startActivity(intent);
			}else{
				Toast.makeText(this, R.string.not_support_file_type, Toast.LENGTH_SHORT).show();
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.not_support_file_type, Toast.LENGTH_SHORT).show();
		}
	}
	
	private View createFileDetailView(File docSelected) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View v = factory.inflate(R.layout.file_detail_local, null);
		TextView name = (TextView)v.findViewById(R.id.detail_filename);
		TextView size = (TextView)v.findViewById(R.id.detail_filesize);
		TextView pathTxt = (TextView)v.findViewById(R.id.detail_ocal_file_position);
		
		name.setText(docSelected.getName());
		
		try {
			FileInputStream fis = new FileInputStream(docSelected.getAbsolutePath());
			// The size shown is available() on a freshly opened stream. If opening fails, the size
			// view is left unset and the dialog still shows the name and path.
			size.setText(Util.convertFileSize(fis.available()));
			fis.close();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		pathTxt.setText(docSelected.getAbsolutePath());
			
		return v;
	}
	
	private AlertDialog.Builder createFileDetailDlg(File docSelected) {
		final View v = createFileDetailView(docSelected);
		// The path is captured as final so the Open button's listener can pass it to openFile when
		// it is clicked.
		final String path = docSelected.getAbsolutePath();
		AlertDialog.Builder detailDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.title_detail).setView(v);
		detailDialog.setPositiveButton(R.string.local_file_open, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				openFile(path);
			}
		});
		detailDialog.setNegativeButton(R.string.cancel, null);
		
		return detailDialog;
	}
	
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(android.content.Context context, final android.content.Intent intent) {
			String intentAction = intent.getAction();
			// Only mount and unmount actions are registered, so any action other than a mount is
			// handled as the card going away.
			if (intentAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				// A mount event points the list back at the Upload folder opened in onCreate.
				mCurrentDir = new File(uploadRootPath);
				updateListView();
			} else {
				((TextView)findViewById(android.R.id.empty)).setText(R.string.no_card);
				mCurrentDir = null;
				updateListView();
			}
		}
	};
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_ID_REFRESH:
			updateListView();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}	
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only this item is added, so MENU_ID_REFRESH is the one id this activity's options
		// handler acts on.
		menu.add(0, MENU_ID_REFRESH, 0, R.string.menu_refresh).setIcon(
				android.R.drawable.ic_menu_add);
		return true;
	}
	
	//list多选
	private class SelectModeCallback implements ListView.MultiChoiceModeListener{
		
		private ImageView mSelectToggler;
		private TextView mSelectedConvCount;
		/**
		 * Built once and reused by later action modes, so the toggler icon and its click listener
		 * are set up only on the first mode.
		 */
		private View mMultiSelectActionBarView;
		private HashSet<String> mSelectedFilePaths;
		private HashSet<String> mCheckedPaths;
		
		private void clearSelect(){
    		// In modal choice mode, setItemChecked reports each change to
    		// onItemCheckedStateChanged, which keeps the path sets and the counter in step.
    		int count = getListView().getAdapter().getCount();
    		for (int i = 0; i < count; i++) {
    			getListView().setItemChecked(i, false);
    		}
    		getListView().invalidateViews();
    	}
    	
    	private void allSelect(){
    		int count = getListView().getAdapter().getCount();
    		for (int i = 0; i < count; i++) {
    			getListView().setItemChecked(i, true);
    		}
    		getListView().invalidateViews();
    	}
    	
    	public SelectModeCallback(){
        }
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			//inflate the multi select menu that enables uploading and deleting files.
    		getMenuInflater().inflate(R.menu.localapklist_multi_select_menu, menu);
    		// Fresh sets for every action mode, so paths chosen in an earlier mode are not shared
    		// or deleted again.
    		mSelectedFilePaths = new HashSet<String>();
    		mCheckedPaths = new HashSet<String>();
    		if(mMultiSelectActionBarView == null){
    			//Inflate custom action bar view with the selected count text view and select toggler image button.
    			mMultiSelectActionBarView = LayoutInflater.from(LocalNotesListManager.this).inflate(R.layout.localapklist_list_multi_select_actionbar, null);
    			mSelectToggler = (ImageView)mMultiSelectActionBarView.findViewById(R.id.toggler);
    			if(hasSelectAll()){
    				mSelectToggler.setImageResource(R.drawable.ic_list_deselect_all);
    			}else{
    				mSelectToggler.setImageResource(R.drawable.ic_list_select_all);
    			}
    			if (mSelectToggler != null) {
                    mSelectToggler.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (hasSelectAll()) {
                            	clearSelect();
                            } else {
                            	 allSelect();
                            }
                        }
                    });
                }
    		}
    		mSelectedConvCount = (TextView)mMultiSelectActionBarView.findViewById(R.id.selected_conv_count);
    		mSelectedConvCount.setText("" + getListView().getCheckedItemCount());
    		mode.setCustomView(mMultiSelectActionBarView);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.file_upload:
				uploadFileItem(LocalNotesListManager.this, mSelectedFilePaths);
				break;
			case R.id.file_delete:
				
				ListView files = getListView();
				mSelectToggler.setImageResource(R.drawable.button_delete_normal);
				// The mode is ended before the dialog opens. The sets are only replaced when a new
				// mode starts, and onDestroyActionMode does not clear them, so mCheckedPaths still
				// holds the choice.
				mode.finish();
				
				if(mCheckedPaths!=null&&mCheckedPaths.size()>0){
		        	// Picks the plural form by count, so 3 checked paths give the "3 files" form
		        	// with 3 filled in.
		        	final String msg = getResources().getQuantityString(R.plurals.delete_files,
		        			mCheckedPaths.size(),
		        			mCheckedPaths.size());
		        	
		        	LayoutInflater factory = LayoutInflater.from(LocalNotesListManager.this);
		        	final View detailView = factory.inflate(R.layout.file_delete_diag, null);
		        	TextView msgTxt = (TextView)detailView.findViewById(R.id.diag_delete);
		        	msgTxt.setText(msg);
		        	new AlertDialog.Builder(LocalNotesListManager.this, AlertDialog.THEME_HOLO_LIGHT)
		        	.setTitle(R.string.delete)
		        	.setView(detailView)
		        	.setIcon(android.R.drawable.ic_dialog_alert)
		        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        			// The set is read again when OK is pressed, not when the dialog was
		        			// built.
		        			if(mCheckedPaths.size()>0){
		        				deleteFileItem(LocalNotesListManager.this, mCheckedPaths);
		        			}
		        			}
		        		}
		        	)
		        	.setNegativeButton(android.R.string.cancel, null)
		        	.show();
		        }
				
				break;

			default:
				break;
			}
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			ListView listView = getListView();
			int checkedCount = listView.getCheckedItemCount();
			FileListAdapter checkChangedAdapter = (FileListAdapter)listView.getAdapter();
			// Both sets are keyed by the full path "<dir>/<item>". mSelectedFilePaths holds only
			// files and feeds upload. mCheckedPaths holds files and folders and feeds
			// delete. Unchecking removes the path from both.
			String filePathSelected = mCurrentDir + "/" + checkChangedAdapter.getItem(position);
			if(checked){
				File checkedFile = new File(filePathSelected);
				if(!checkedFile.isDirectory()){ 
					mSelectedFilePaths.add(filePathSelected);
				}
				mCheckedPaths.add(filePathSelected);
			}else{
				mSelectedFilePaths.remove(filePathSelected);
				mCheckedPaths.remove(filePathSelected);
			}
			
			// The toggler icon shows the action its next click performs: deselect when every row
			// is checked, otherwise select all.
			if(hasSelectAll()){
				mSelectToggler.setImageResource(R.drawable.ic_list_deselect_all);
			}else{
				mSelectToggler.setImageResource(R.drawable.ic_list_select_all);
			}
			
			mSelectedConvCount.setText("" + listView.getCheckedItemCount());
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Log.w("EditRefusalSMS", "onDestroyActionMode");
		}
		
		private boolean hasSelectAll() {
	        // An empty list gives 0 == 0, so it counts as fully selected and a toggler click then
	        // clears rather than selects.
	        return allFileList.getCheckedItemCount() == allFileList.getCount();
	    }
		
	}
	
	/**
	 * The same ListView that getListView returns, assigned in onCreate so hasSelectAll can read
	 * the checked and total counts.
	 */
	ListView allFileList = null;
}
