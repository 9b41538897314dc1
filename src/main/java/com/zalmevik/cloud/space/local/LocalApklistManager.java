/*
 * An activity that lists the APK files found on the external and phone storage roots and lets the
 * user inspect, share, delete or rename them. getApksLists starts each scan: it clears the shared
 * lists and bumps mScan, then hands top-level files to a GetApkInfoTask and top-level folders to
 * SearchTasks. Those tasks merge their results into mApkLists on the main thread. Each SearchTask
 * that reports removes its folders from folderlist, and refreshListView sorts the list and ends
 * the loading state once folderlist is empty. Storage mount changes trigger a fresh scan, and
 * mQuit, set in onDestroy, makes the scanning loops and refreshListView stop.
 */
package com.zalmevik.cloud.space.local;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.controller.TaskManagerFr;
import com.zalmevik.cloud.space.server.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

/**
 * The list is backed by mApkLists through LocalApklistSimpleAdapter, and a modal multi-choice
 * action mode drives the upload, delete and rename actions.
 */
public class LocalApklistManager extends ListActivity{

	/**
	 * Upper bound on the number of SearchTasks started per scan; the top-level folders are split
	 * into at most this many slices.
	 */
	private static int TASK_POOL = 20;
	LocalApklistSimpleAdapter  mAdapter = null;
	ListView mApkListView=null;
	long mListToDelete[] = null;
	/**
	 * The rename dialog whose text renameApkItem reads, so it must be non-null when renameApkItem
	 * runs; OkClick sets it just before calling it.
	 */
	EditDialog mEditDialog = null;

	String mainText = "";
	/**
	 * Last name typed into a rename dialog; it is passed as the initial text of the next
	 * EditDialog, and Cancel resets it to null.
	 */
	String mEditText = "";
	Resources iconResources = null;

	private static final int MENU_ID_REFRESH = 1;
	
	/**
	 * Once true, the search loops return null, the tasks skip their work, and refreshListView does
	 * nothing.
	 */
	boolean mQuit = false;
	private TextView panel;
	ImageButton taskImageButton = null;
	ImageButton refreshImageButton = null;

	/**
	 * Adapter data; each map holds the keys applicationinfoicon (a Drawable or a drawable resource
	 * id), applicationinfotxt (file name) and applicationpathtxt (full path).
	 */
	ArrayList<HashMap<String, Object>> mApkLists = new ArrayList<HashMap<String, Object>>();
	/**
	 * Top-level folders of the current scan whose SearchTask has not reported yet; refreshListView
	 * treats an empty list as the end of the scan.
	 */
	ArrayList<File> folderlist=new ArrayList<File>();
	// Counts the scans started, so that tasks of an earlier scan can tell their results are stale.
	int mScan = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so this call has to come
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminate(true);
		setContentView(R.layout.local_application_list);
		ActionBar actionBar = getActionBar();
		BitmapDrawable background = new BitmapDrawable(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.cloud_for_title_bg));
		actionBar.setBackgroundDrawable(background);
		actionBar.setCustomView(R.layout.local_title_withrefresh);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		taskImageButton = (ImageButton) findViewById(R.id.img_taskmanager);
		taskImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LocalApklistManager.this, TaskManagerFr.class);
				startActivity(intent);
			}
		});
		refreshImageButton = (ImageButton) findViewById(R.id.img_refresh);
		refreshImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getApksLists();
			}
		});
		
		mApkListView = getListView();
		// The list's empty view doubles as the status text, showing "loading" during a scan and
		// "no application" when nothing is found; its visibility is switched by hand.
		panel = (TextView) findViewById(android.R.id.empty);
		
		mApkListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mApkListView.setMultiChoiceModeListener(new SelectModeCallback());
		
		iconResources = getResources();
		// The from/to arrays bind the three map keys, in order, to the icon, name and path views
		// of each row.
		mAdapter = new LocalApklistSimpleAdapter(
				this, mApkLists,
				R.layout.local_application_info_adapter,
				new String[] { "applicationinfoicon", "applicationinfotxt", "applicationpathtxt"},
				new int[] {R.id.application_info_icon_img,R.id.application_info_name_txt,R.id.application_info_path_txt });
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Drawable icons are set here, and returning false for anything else leaves
				// SimpleAdapter's default binding to handle the text values and the integer
				// fallback icon resource id.
				if ((view instanceof ImageView) && (data instanceof Drawable)) {
					ImageView iv = (ImageView) view;
					iv.setImageDrawable((Drawable) data);
					return true;
				}
				return false;
			}
		});
		mApkListView.setAdapter(mAdapter);
		// First scan; later scans come from the refresh button and storage broadcasts.
		getApksLists();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered in each onResume and removed in onStop.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry a file: data URI, so without this scheme the filter would
		// not match them.
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// unregisterReceiver throws if the receiver is not registered; the empty catch ignores
		// that case.
		try{
		LocalApklistManager.this.unregisterReceiver(mReceiver);
		}catch(Exception e){}
	  }
	
	@Override
	protected void onDestroy() {
		// Lets running search tasks stop early.
		mQuit = true;
		
		super.onDestroy();
		
		// Any later refreshListView call returns early on mQuit, before it would touch the
		// adapter.
		mAdapter = null;
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// Either a mount or an unmount of storage causes a full rescan, which clears the
			// current list first.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				Utility.e("Cloud", "storage changed research--------------");
				getApksLists();
			}
			
			}
		
		};
	
	/**
	 * Returns false when the entry's path lies under a storage root whose state is neither mounted
	 * nor mounted read-only. For example, with external storage removed, a path of the external
	 * root plus "/Download/a.apk" starts with externalUrl and is rejected. A null phone state
	 * skips the phone check, and an entry without a path is kept.
	 */
	private boolean isRealfile(HashMap<String, Object> map) {
		boolean isReal = true;
		String externalUrl = Util.getExternalStoragepath() + "/";
		String phoneUrl = Util.getPhoneStoragepath() + "/";
		String externalState = Environment.getExternalStorageState();
		String phoneState = Util.getPhoneStorageState();

		if (!(externalState.equals(Environment.MEDIA_MOUNTED) || externalState
				.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
			String url = (String) map.get("applicationpathtxt");
			if (url != null && url.startsWith(externalUrl)) {
				isReal = false;
				return isReal;
			}
		}

		if (phoneState != null && !(phoneState.equals(Environment.MEDIA_MOUNTED) || phoneState
				.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
			String url = (String) map.get("applicationpathtxt");
			if (url != null && url.startsWith(phoneUrl)) {
				isReal = false;
			}
		}

		return isReal;
	}
	/**
	 * Starts a full rescan. Top-level files go to one GetApkInfoTask on the default executor, and
	 * each top-level folder goes to a SearchTask on the thread pool. Hidden and unnamed top-level
	 * folders are skipped.
	 */
	public void getApksLists() {
		panel.setText(R.string.loading);
		panel.setVisibility(View.VISIBLE);
		mApkListView.setVisibility(View.GONE);
		// Both lists are cleared and the adapter is told at once, so the list view never shows
		// entries from the previous scan; its tasks still running drop their results.
		mScan++;
		folderlist.clear();
		mApkLists.clear();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		setProgressBarIndeterminateVisibility(true);
		String externalUrl = Util.getExternalStorageDirectory();
		String phoneUrl = Util.getPhoneStorageDirectory();
		// With neither storage root known, refreshListView sees empty lists and shows the "no
		// application" text.
		if(externalUrl == null&&phoneUrl == null){
			refreshListView();
			return;
		}
		File externalstorage = null;
		File phonestorage = null;
		if(externalUrl != null){
			externalstorage = new File(externalUrl);
		}
		 if(phoneUrl != null){
			 phonestorage = new File(phoneUrl);
		}
		ArrayList<File> filelist=new ArrayList<File>();
		if(externalstorage!=null){
			// listFiles returns null for an unreadable or non-directory root, which skips that
			// root.
			File[] files=externalstorage.listFiles();
			if(files!=null&&files.length >0){
				for (File f : files){
					// Anything that is not a regular file is treated as a folder; only these
					// top-level folders skip names that are empty or start with a dot.
					if(f.isFile()){
						filelist.add(f);
					}
					else{
						String dirname=f.getName();
						if(TextUtils.isEmpty(dirname)||dirname.startsWith(".")){
							continue;
						}
						folderlist.add(f);
					}
				}
			}
		}
		if(phonestorage!=null){
			File[] files=phonestorage.listFiles();
			if(files!=null&&files.length >0){
				for (File f : files){
					if(f.isFile()){
						filelist.add(f);
					}
					else{
						String dirname=f.getName();
						if(TextUtils.isEmpty(dirname)||dirname.startsWith(".")){
							continue;
						}
						folderlist.add(f);
					}
				}
			}
		}
		if(filelist.size()>0){
				// Top-level files are not recursed into, so a single task handles them all.
				new GetApkInfoTask(filelist).execute();
		}
		// Spread the top-level folders over at most TASK_POOL parallel search tasks.
		int foldercount=folderlist.size() ;
		if(foldercount>0){
		// Each task takes foldercount/TASK_POOL + 1 folders. With 45 folders that is 3 per task:
		// task 0 gets 0..3, task 14 gets 42..45, and the loop then breaks, giving 15 tasks. With 5
		// folders it gives 5 tasks of one folder each.
		int taskFolders=foldercount/TASK_POOL +1;
		ArrayList<File> folderlistbytask=new ArrayList<File>();
		for(int i=0;i<TASK_POOL;i++){
			int start ;
			int end ;
			// The last slot takes every remaining folder. It is reached only when earlier slices
			// have not covered all folders, for example 39 folders at 2 per task leave 38..39 for
			// task 19.
			if(i==(TASK_POOL-1)){
				start=i*taskFolders;
				end=foldercount;
				folderlistbytask.addAll(folderlist.subList(start, end));
			}
			else{
				start=i*taskFolders;
				end=(i+1)*taskFolders;
				if(end>=foldercount){
					end=foldercount;
				}
				Utility.w("Cloud", "111total: "+foldercount+" i: "+i+" start: "+start+" end: "+end);
				folderlistbytask.addAll(folderlist.subList(start, end));
			}
			Utility.w("Cloud", "total: "+foldercount+" i: "+i+" start: "+start+" end: "+end);
			Utility.w("Cloud", "folderlistbytask size: "+folderlistbytask.size());
			// folderlistbytask is cleared after each submission, so every task gets its own copy.
			ArrayList<File> tmp=new ArrayList<File>();
			tmp.addAll(folderlistbytask);
			try {
			// The thread pool lets the SearchTasks run in parallel; a submission the executor
			// rejects is dropped silently.
			new SearchTask(tmp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			catch (RejectedExecutionException ex){}
			folderlistbytask.clear();
			if(end>=foldercount) break;
		}
		}
		// When there are no folders to search, this already ends the loading state, even while
		// GetApkInfoTask may still be running; that task's onPostExecute refreshes the list again.
		refreshListView();
	}
	   /**
	    * Builds a list entry only for names with an "apk" extension in any letter case, and
	    * returns null otherwise. When the archive's icon cannot be loaded, the launcher icon
	    * resource id stands in. Called from background tasks.
	    */
	   private HashMap<String, Object>  getApkInfo(String extendNm,File f) { 
		    HashMap<String, Object> map=null;
			if (extendNm != null && extendNm.equalsIgnoreCase("apk")){
					Drawable icon = null;	
					icon = getApkIcon(LocalApklistManager.this, f.getPath());
					String applicationinfotxt = f.getName();
					String applicationpathtxt = f.getPath();
					map = new HashMap<String, Object>();
					if (icon != null) {
						map.put("applicationinfoicon", icon);
					} else {
						map.put("applicationinfoicon",
								R.drawable.ic_launcher);
					}
					map.put("applicationinfotxt", applicationinfotxt);
					map.put("applicationpathtxt", applicationpathtxt);
			  }
			return map;
	   }
	   
	   /**
	    * Walks the whole tree under dest depth-first with an explicit stack instead of recursion.
	    * Hidden subfolders below the top level are searched too. Returns every APK entry found,
	    * which may be an empty list, or null as soon as mQuit is seen.
	    */
	   public ArrayList<HashMap<String, Object>> getAllApkFilesForQuick(Context mContext,  File dest) { 

			ArrayList<HashMap<String, Object>> currentlist = new ArrayList<HashMap<String, Object>>();		
		File f = null;
		String extendNm = null;
		Stack<File> stack = new Stack<File>();
		stack.push(dest);
		   while(!stack.isEmpty()) {
			    if (mQuit) return null;
		      File fileInStack = stack.pop();
		      // A folder that cannot be listed yields null and is skipped.
		      File[] files = fileInStack.listFiles();
		      if (files != null) {
			      for (File file : files) {
			    	  if (file.isFile()) {
			    		   if (mQuit) return null;
						   f = file;
						   extendNm = getFileExtendName(f.getName());	
						   if (extendNm != null && extendNm.equalsIgnoreCase("apk")){
							  HashMap<String, Object> map = getApkInfo(extendNm, f);
								if (map!= null) {
						 			currentlist.add(map);
								}
						   }
					   } else {
						   if (mQuit) return null;
			       stack.push(file);
					   }
			     }
			  }
		   }			   
			return currentlist;
		}
	
	/**
	 * Returns the text after the last dot. "app.APK" gives "APK", "README" gives null, "name."
	 * gives "", and ".apk" gives "apk".
	 */
	public static String  getFileExtendName(String filename) {
			   int lastPos = filename.lastIndexOf('.');
			   
			   if (lastPos == -1) {
				   return null;
			   }
			   
			   return filename.substring(lastPos + 1);
	   }
	   
	/**
	 * Deletes each selected path. On success the first list entry with that path is removed; on
	 * failure a toast names the path. A thrown exception is logged and the loop goes on to the
	 * next path.
	 */
	public void deleteApkItem(Context mContext, HashSet<String> apkFilePath) {		
		Iterator<String> it = apkFilePath.iterator();
		while (it.hasNext()) {
			String filePathToDeleteItem = it.next();
			File file = new File(filePathToDeleteItem);
			if (file.exists())
				Utility.e("Cloud", "file exist----------");
			try {
				if (file.delete() == false) {
					Toast.makeText(
							this,
							filePathToDeleteItem
									+ getString(R.string.file_del_fail),
							Toast.LENGTH_SHORT).show();
				} else {
					Iterator<HashMap<String, Object>> iter = mApkLists.iterator();
					while (iter.hasNext()) {
						HashMap<String, Object> map = iter.next();
						if (map.get("applicationpathtxt").equals(
								filePathToDeleteItem)) {
							// Removing through the list rather than the iterator is followed at
							// once by break, so the iterator is never advanced again after the
							// change.
							mApkLists.remove(map);
							break;
						}
					}
				}
			} catch (Exception e) {
				Utility.e("Cloud", e.toString());
			}
		}
		// Refreshes the list once, after all selected paths are handled.
		refreshListView();
		return ;
	}
	
    /**
     * Searches one slice of top-level folders in the background and merges the hits into mApkLists
     * on the main thread.
     */
    private class SearchTask extends AsyncTask<Void, Integer, ArrayList<HashMap<String, Object>>> {
    	ArrayList<File> mList;
    	/**
    	 * Captured when getApksLists constructs the task on the main thread, so it records the
    	 * scan this task belongs to.
    	 */
    	int mScanOf = mScan;
    	
    	public SearchTask(ArrayList<File> list) {
    		mList = list;
    	}
    	
			@Override
				protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {				
        if (mQuit) {  // the activity is closing, so give up instead of searching
        	    Utility.e("Cloud", "taksk cancel--------------");
        	return null;
        }			
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();				
				try {
					Utility.w("Cloud", "mList size: "+mList.size());
				   for (File dir : mList) {
						Utility.w("Cloud", "dir: "+dir.getPath());
						// An exception in any folder ends the loop; the empty catch then returns
						// whatever was gathered from the earlier folders.
						ArrayList<HashMap<String, Object>> found = getAllApkFilesForQuick(LocalApklistManager.this, dir);				
						list.addAll(found);
					}					
				} catch (Exception e) {
					
				}    
					    
				return list;
		}
		
		@Override
    protected void onPostExecute(ArrayList<HashMap<String, Object>> list) {
			if (list != null && mScanOf == mScan) {
				for (HashMap<String, Object> info : list) {
					// contains compares maps by their contents, and isRealfile drops entries under
					// storage that is no longer mounted.
					if (!mApkLists.contains(info)&&isRealfile(info)) {
						mApkLists.add(info);
					}
				}
			} else {
				return ;
			}
			// Removing this task's folders from folderlist lets refreshListView see when the last
			// search has reported. A task that returned null (on quit) or belongs to an earlier
			// scan returns above and leaves the folders in place.
			for(File dir :mList){
				if(folderlist.contains(dir)){
					folderlist.remove(dir);
				}
			}
			Utility.w("Cloud", "folderlist.size()" +folderlist.size()+"doc size "+mApkLists.size());
			refreshListView();
		}
    }
    
     /**
      * Reads the top-level files of both roots in one pass. It does not touch folderlist, so it
      * never decides when the scan counts as finished.
      */
     private class GetApkInfoTask extends AsyncTask<Void, Integer, ArrayList<HashMap<String, Object>>> {
    	 ArrayList<File> mList;
    	 int mScanOf = mScan;
    	
    	public GetApkInfoTask(ArrayList<File> list) {
    		mList = list;
    	}
    	
			@Override
				protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
        if (mQuit) {
        	return null;
        }			
				ArrayList<HashMap<String, Object>> curlist = new ArrayList<HashMap<String, Object>>();				
				try {  
				   for (File f : mList) {
	            String extendNm = getFileExtendName(f.getName());	
				HashMap<String, Object> map = getApkInfo(extendNm, f);
					if (map!= null) {
			 			curlist.add(map);
					} 
					 
					}
				} catch (Exception e) {
					
				}    
					    
				return curlist;
		}
		
		@Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> list) {
			// Results from a quit activity or from an earlier scan are discarded without
			// refreshing.
			if (list != null && mScanOf == mScan) {
				for (HashMap<String, Object> info : list) {
					if (!mApkLists.contains(info)&&isRealfile(info)) {
						mApkLists.add(info);
					}
				}
			} else {
				return ;
			}
			refreshListView();
		}
    }
	/**
	 * Always notifies the adapter and shows the list once it has entries. Sorting and hiding the
	 * progress spinner wait until folderlist is empty, so partial results appear unsorted while
	 * searches continue.
	 */
	public void refreshListView() {
		if (mQuit) 
			return;
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		
		if (mApkLists != null && mApkLists.size() > 0) {
			panel.setVisibility(View.GONE);
			mApkListView.setVisibility(View.VISIBLE);		
			if(folderlist.size()==0){
				// Sorts by file name ignoring case; a missing name makes the comparison throw, and
				// it then returns 0 so the sort still completes.
				Collections.sort(mApkLists, new Comparator<HashMap<String, Object>>() {
				public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {
					// On quit every comparison reports equal, which lets the sort finish quickly.
					if (mQuit) return 0;
					try {
					return ((String)object1.get("applicationinfotxt")).compareToIgnoreCase((String)object2.get("applicationinfotxt"));
					} catch (Exception e) {
						return 0;
				  }
			}				
		  });
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			setProgressBarIndeterminateVisibility(false);
			}
		} else {
			// The "no application" text appears only after every folder search has reported with
			// nothing found; until then the loading text stays.
			if(folderlist.size()==0){
			panel.setText(R.string.noapplition);
			panel.setVisibility(View.VISIBLE);
			mApkListView.setVisibility(View.GONE);
			setProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	/**
	 * The new name comes from the dialog's text and stays in the same folder as the old file. A
	 * renamed file's list entry takes the new name and path; a failed rename shows a toast.
	 */
	public void renameApkItem(Context mContext, String apkFilePath) {		
		File oldapkFile = new File(apkFilePath);		
		mEditText = mEditDialog.getEditText();
		
		// The new file keeps the old parent folder. For example, renaming /sdcard/a/x.apk to y.apk
		// gives /sdcard/a/y.apk.
		String newPath = oldapkFile.getParent() + "/" + mEditText;
				
		if (oldapkFile.renameTo(new File(newPath))) {
			// The loop does not stop at the first match, so every entry with the old path is
			// updated.
			for (HashMap<String, Object> map : mApkLists) {
				if (map.get("applicationpathtxt").equals(apkFilePath)) {
					map.put("applicationinfotxt", mEditText);
					map.put("applicationpathtxt", newPath);
				}
			}
		} else {
			Toast.makeText(this, R.string.CLOUD_OP_FAIL_RENAME, Toast.LENGTH_SHORT).show();
		}
		refreshListView();
		return ;
	}
	
	/**
	 * Builds one rename dialog per selected path. Each message shows the path between the subject
	 * and input prompts.
	 */
	public void renameApkItemAlertdg(Context mContext,  HashSet<String> apkFilePath) {	
		Iterator<String> it = apkFilePath.iterator();
		while (it.hasNext()) {
		      String filePathToRenameItem = it.next();
		      mainText = getString(R.string.editdialog_rename_subject);
		      mainText = mainText + ":\n" + filePathToRenameItem;
		      mainText += "\n\n" + getString(R.string.editdialog_input_subject);
			  // One dialog is created for each selected path. Its OkClick keeps it and makes it
			  // mEditDialog again before renaming; Cancel clears mEditDialog and the entered text.
			  OkClick okClick = new OkClick(filePathToRenameItem);
			  mEditDialog = okClick.mDialog = new EditDialog(this, getString(R.string.editdialog_rename_title), mainText, mEditText, okClick, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		                mEditText = null;
		    			mEditDialog = null;					
					}
				});		 
		}
	}
	
	/**
	 * Each dialog gets its own listener holding its file path and its dialog. With several rename
	 * dialogs open, each OK therefore renames its own file using its own text.
	 */
	class  OkClick implements DialogInterface.OnClickListener {
		private String mApkSelectedFilePath;
		EditDialog mDialog;
		
		public OkClick(String apkFilePath) {
			mApkSelectedFilePath = apkFilePath;
		}		
		
		public void onClick(DialogInterface dialog, int which) {
			LocalApklistManager.this.mEditDialog = mDialog;
			renameApkItem(LocalApklistManager.this, mApkSelectedFilePath);	
		}
	}
		
	/**
	 * Turns each selected path into a file: URI and passes the whole list to Util.doShare in one
	 * call.
	 */
	public void uploadApkItem(Context mContext, HashSet<String> apkFilePath){
		ArrayList<Uri>  uriList =  new ArrayList<Uri>();
		Iterator<String> it = apkFilePath.iterator();
		while (it.hasNext()) {
			String filePathToUploadItem = it.next();
			File apkUploadFile = new File(filePathToUploadItem);
			Uri  uri;
			uri = Uri.fromFile(apkUploadFile);
			uriList.add(uri);
		}					
		if(uriList != null){
			   Util.doShare(mContext, uriList);
	    }
	}


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		@SuppressWarnings("unchecked")
		String path = (String) (((HashMap<String, Object>) l.getItemAtPosition(position)).get("applicationpathtxt"));	
		File file = new File( path);
		createFileDetailDlg(file).show();
	}
    
    private void openFile(String docSelected) {
		Util.openFile(this, docSelected);
    }
    
    /**
     * Fills the detail layout with name, size and absolute path. The size comes from the stream's
     * available() count. A file that cannot be opened leaves the size field with its layout text
     * and prints the error.
     */
    private View createFileDetailView(File detail) {
    	View detailView = LayoutInflater.from(this).inflate(
    		R.layout.file_detail_local, null);
    	TextView nameTxt = (TextView) detailView.findViewById(R.id.detail_filename);
    	TextView sizeTxt = (TextView) detailView.findViewById(R.id.detail_filesize);
    	TextView pathTxt = (TextView) detailView.findViewById(R.id.detail_ocal_file_position);
    	
    	nameTxt.setText(detail.getName());
    	try {	
    		FileInputStream fis = new FileInputStream( detail.getAbsolutePath());
    		sizeTxt.setText(Util.convertFileSize(fis.available()));     		
    		fis.close();
    	}
    	catch (FileNotFoundException e) {  
		   e.printStackTrace();  
	    }  
	    catch (IOException e) {  
		   e.printStackTrace();  
	    } 
    	pathTxt.setText(detail.getAbsolutePath());
    	return detailView;
    }
    
    /**
     * Returns a builder, not a shown dialog; the caller calls show(). The positive button hands
     * the absolute path to Util.openFile.
     */
    private AlertDialog.Builder createFileDetailDlg(File detail) {
    	View detailView = createFileDetailView(detail);
    	String path = detail.getAbsolutePath();
    	 AlertDialog.Builder detailDialog =  new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(
    			 R.string.title_detail).setView(detailView);
    	 detailDialog.setPositiveButton(R.string.local_file_setup,
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                    	 openFile(path);
                     }
                 });
    	 detailDialog.setNegativeButton(R.string.cancel, null);
       return detailDialog;
    }
    
    /**
     * getPackageArchiveInfo parses the archive without installing it. Its ApplicationInfo does not
     * point at the archive, so both source paths are set before loadIcon to let the icon be read
     * from the file itself. Returns null when parsing fails or loading the icon throws, including
     * OutOfMemoryError.
     */
    public Drawable getApkIcon(Context context,String archiveFilePath) {
		Drawable icon = null;
	    PackageManager pm = context.getPackageManager();
	    PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
	    if (info != null) {
	    	ApplicationInfo appInfo = info.applicationInfo;
	        try{
			    appInfo.sourceDir = archiveFilePath;
			    appInfo.publicSourceDir=archiveFilePath;
	            icon = appInfo.loadIcon(pm);
	        } catch (OutOfMemoryError e) {
	            Log.e("LocalApklistManager",e.toString());
	        } catch (Exception e) {
	            Log.w("LocalApklistManager", "getApkIcon exception");
	        }
        }
            
        return icon;
  }
    
    /**
     * Tracks the checked rows both as file paths, used by the actions, and as position strings,
     * passed to the adapter. It also keeps the action mode's custom view showing the count and a
     * select-all toggle.
     */
    private class SelectModeCallback implements AbsListView.MultiChoiceModeListener {
    	private HashSet<String> mSelectedFilePaths ;
    	private HashSet<String> mSelectedPositionIds ;
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.localapklist_multi_select_menu, menu);
       
            // The selection sets are recreated each time an action mode starts, so an earlier
            // mode's selection is not carried over.
            mSelectedFilePaths = new HashSet<String>();
            mSelectedPositionIds = new HashSet<String>();

            // The custom action bar view is inflated once and reused by later action modes.
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = LayoutInflater.from(LocalApklistManager.this)
                        .inflate(R.layout.localapklist_list_multi_select_actionbar, null);

                mSelectToggler = (ImageView)mMultiSelectActionBarView
                		                           .findViewById(R.id.toggler);
                if (hasSelectAll()) {
                	mSelectToggler.setImageResource(R.drawable.actionmode_button_cancel_selectall_bk);
                } else {
                	mSelectToggler.setImageResource(R.drawable.actionmode_button_selectall_bk);
                }
              
                if (mSelectToggler != null) {
                	mSelectToggler.setOnClickListener(new View.OnClickListener() {
                        @Override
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

           mSelectedConvCount = (TextView) mMultiSelectActionBarView
                    .findViewById(R.id.selected_conv_count);
              // Shows the number of rows already checked when the mode starts.
              mSelectedConvCount.setText("" + LocalApklistManager.this.getListView().getCheckedItemCount());
                mode.setCustomView(mMultiSelectActionBarView);
               
            return true;
        }

        private TextView mSelectedConvCount;
    

        private View mMultiSelectActionBarView;
    
        private ImageView mSelectToggler;
    
        private void clearSelect() {
        	int count = LocalApklistManager.this.getListView().getAdapter().getCount();
            // Unchecking alone does not redraw the rows, hence invalidateViews below.
            for (int i = 0; i<count; i++) { // unchecking alone does not redraw the rows, hence invalidateViews below
            	LocalApklistManager.this.getListView().setItemChecked(i, false);
            }
            LocalApklistManager.this.getListView().invalidateViews();            
        }

        private void allSelect() {
        	int count = LocalApklistManager.this.getListView().getAdapter().getCount();
            for (int i = 0; i<count; i++) {
            	LocalApklistManager.this.getListView().setItemChecked(i, true);
            }
            LocalApklistManager.this.getListView().invalidateViews();            
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch(item.getItemId()){
		             case R.id.file_upload:
                    uploadApkItem(LocalApklistManager.this, mSelectedFilePaths);

				 			              break;
                case R.id.file_delete:
					 		     
			              ListView listView = LocalApklistManager.this.getListView();
			                       
			              mListToDelete = listView.getCheckedItemIds();
					  
					               mSelectToggler.setImageResource(R.drawable.button_delete_normal);
			               
			             // onDestroyActionMode leaves mSelectedFilePaths alone, so the set still
			             // holds the selection when the dialog's OK handler reads it after the
			             // mode has finished.
			             mode.finish();

               
			                if (mSelectedFilePaths != null && mSelectedFilePaths.size() > 0) {
			                	// The plural message is picked and filled with the number of
			                	// selected files.
			                	String msg = getResources().getQuantityString(R.plurals.delete_apkfiles,
												                            mSelectedFilePaths.size(), mSelectedFilePaths.size());
								View detailView = LayoutInflater.from(LocalApklistManager.this).inflate(
							    		R.layout.file_delete_diag, null);
								TextView msgTxt = (TextView) detailView.findViewById(R.id.diag_delete);
							    msgTxt.setText(msg);
								AlertDialog diag = new AlertDialog.Builder(LocalApklistManager.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.delete).
								        setView(detailView).setPositiveButton(android.R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														if (mSelectedFilePaths.size() > 0) {
															deleteApkItem(LocalApklistManager.this, mSelectedFilePaths);
										            	}		
													}
												}).setNegativeButton(android.R.string.cancel, null).create();   
						   diag.show();
			              }
			         
			                break;
                case R.id.file_rename:
                	// The action mode stays open here; one rename dialog appears per selected
                	// path.
                	renameApkItemAlertdg(LocalApklistManager.this, mSelectedFilePaths);				  			                	
				 	              break;
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
           ListView listView = LocalApklistManager.this.getListView();
		  	       LocalApklistSimpleAdapter checkChangedAdapter =  (LocalApklistSimpleAdapter)listView.getAdapter();                                                            
			       String path = (String) (((HashMap<String, Object>) listView.getItemAtPosition(position)).get("applicationpathtxt"));
				   if (checked) {
						      mSelectedFilePaths.add(path);
						      mSelectedPositionIds.add(Integer.toString(position));
							} else {
						      mSelectedFilePaths.remove(path);
							  mSelectedPositionIds.remove(Integer.toString(position));
				       }
				   
			       if (hasSelectAll()) {
				  	        mSelectToggler.setImageResource(R.drawable.actionmode_button_cancel_selectall_bk);
				     } else {
				  	        mSelectToggler.setImageResource(R.drawable.actionmode_button_selectall_bk);
				     }

			       mSelectedConvCount.setText("" + listView.getCheckedItemCount());
				   checkChangedAdapter.setSelectedPositionIds(mSelectedPositionIds);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	Log.w("EditRefusalSMS", "onDestroyActionMode");
        }

        /**
         * True when every row is checked. An empty list also counts as fully selected, since 0
         * equals 0.
         */
        private boolean hasSelectAll() {
            return mApkListView.getCheckedItemCount()  == mApkListView.getCount();
        }


	}
    
}
