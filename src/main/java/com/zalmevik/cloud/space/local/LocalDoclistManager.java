/*
 * Lists the office, text and PDF documents found on the device's external and phone storage, and
 * lets the user open, delete, rename or share them. getDocsLists starts each scan. It passes the
 * loose files at the storage roots to one GetDocInfoTask and splits the non-hidden root folders
 * into chunks, each walked by a SearchTask on the shared thread pool. Each task merges its results
 * into mDocLists on the UI thread only if its scan number still equals mScan. Each SearchTask also
 * removes its folders from folderlist, which lets refreshListView tell when the scan has finished.
 * Storage mount broadcasts start a new scan, and mQuit, set on destroy, stops walks and refreshes.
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
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

/**
 * A ListActivity whose rows are the maps in mDocLists; mDocLists and folderlist are changed on the
 * UI thread, in getDocsLists, the tasks' onPostExecute and the item actions.
 */
public class LocalDoclistManager extends ListActivity {

	/**
	 * Set to null in onDestroy, which is why each use checks it first.
	 */
	LocalDoclistSimpleAdapter mAdapter = null;

	ListView mDocListView = null;

	long[] mListToDelete = null;

	/**
	 * The dialog whose text renameDocItem reads; the cancel listener sets it to null and OkClick
	 * sets it back to its own dialog.
	 */
	EditDialog mEditDialog = null;

	String mainText = ""; // dialog main txt

	/**
	 * Holds the last name read from a rename dialog and is passed on when the next rename dialog
	 * is built; a cancel sets it to null.
	 */
	String mEditText = "";

	Resources iconResources = null;

	/**
	 * Once true, folder walks return early and refreshListView does nothing.
	 */
	boolean mQuit = false;

	ImageButton taskImageButton = null;
	
	ImageButton refreshImageButton = null;

	/**
	 * Backing data of mAdapter; each map holds "docinfoicon" (a drawable resource id),
	 * "docinfotxt" (the file name) and "docpathtxt" (the path).
	 */
	ArrayList<HashMap<String, Object>> mDocLists = new ArrayList<HashMap<String, Object>>();
	/**
	 * Root folders whose SearchTask has not yet reported for the current scan; when it is empty,
	 * every folder chunk of the scan is done.
	 */
	ArrayList<File> folderlist = new ArrayList<File>();
	// Counts the scans started, so that tasks of an earlier scan can tell their results are stale.
	int mScan = 0;

	private static final int MENU_ID_REFRESH = 1;
	/**
	 * Upper bound on the number of SearchTask chunks started per scan.
	 */
	private static int TASK_POOL = 20;
	private TextView panel;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// Window features must be requested before setContentView, so this order matters.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminate(true);
		setContentView(R.layout.local_doc_list);

		ActionBar actionBar = getActionBar();
		BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(
				getResources(), R.drawable.cloud_for_title_bg));
		actionBar.setBackgroundDrawable(bd);
		actionBar.setCustomView(R.layout.local_title_withrefresh);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		taskImageButton = (ImageButton) findViewById(R.id.img_taskmanager);
		taskImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(LocalDoclistManager.this,
						TaskManagerFr.class));
			}
		});
		refreshImageButton = (ImageButton) findViewById(R.id.img_refresh);
		refreshImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getDocsLists();
			}
		});

		mDocListView = getListView();
		panel = (TextView) findViewById(android.R.id.empty);

		mDocListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mDocListView.setMultiChoiceModeListener(new SelectModeCallback());
		iconResources = getResources();

		mAdapter = new LocalDoclistSimpleAdapter(this, mDocLists,
				R.layout.local_application_info_adapter, new String[] {
						"docinfoicon", "docinfotxt", "docpathtxt" },// 与下面数组元素要一一对应
				new int[] { R.id.application_info_icon_img,
						R.id.application_info_name_txt,
						R.id.application_info_path_txt });

		// Icons are stored as Integer ids, so this binder returns false for them and SimpleAdapter
		// falls back to its own binding, which sets an ImageView from an Integer as an image
		// resource; only Drawable values are set here.
		mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if (view instanceof ImageView && data instanceof Drawable) {
					ImageView iv = (ImageView) view;
					iv.setImageDrawable((Drawable) data);
					return true;
				} else
					return false;
			}
		});
		mDocListView.setAdapter(mAdapter);
		// Starts the first scan as soon as the adapter is attached.
		getDocsLists();

	}

	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media mount broadcasts carry a file: data URI, so the filter matches them only with this
		// scheme added.
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is swallowed here.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		// Running walks and the tasks' later refreshes check this flag and stop.
		mQuit = true;
		super.onDestroy();
		mAdapter = null;
	}

	/**
	 * Any mount or unmount restarts the scan; the running scan's results are then dropped through
	 * mScan.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				Utility.e("Cloud", "storage changed research--------------");
				getDocsLists();
			}

		}
	};

	/**
	 * Returns false when the entry's path lies under a storage root that is neither mounted nor
	 * mounted read-only, so rows from removed storage are not added. For example, with external
	 * storage unmounted at "/mnt/sdcard", "/mnt/sdcard/a.pdf" is rejected while a phone-storage
	 * path passes. A null phone state skips the second check.
	 */
	private boolean isRealfile(HashMap<String, Object> map) {
		// The trailing slash keeps a root with the same prefix from matching, so "/mnt/sdcard2/x"
		// does not start with "/mnt/sdcard/".
		String externalpath = Util.getExternalStoragepath() + "/";
		String phonepath = Util.getPhoneStoragepath() + "/";
		
		String exstate = Environment.getExternalStorageState();
		String phstate = Util.getPhoneStorageState();
		if (!exstate.equals(Environment.MEDIA_MOUNTED)
				&& !exstate.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			String filepath = (String) map.get("docpathtxt");
			if (filepath != null) {
				if (filepath.startsWith(externalpath)) {
					return false;
				}
			}

		}
		if (phstate != null && !phstate.equals(Environment.MEDIA_MOUNTED)
				&& !phstate.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			String filepath = (String) map.get("docpathtxt");
			if (filepath != null) {
				if (filepath.startsWith(phonepath)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Runs on the UI thread and lists only the top level of each root; deeper levels are walked in
	 * the background by SearchTask.
	 */
	public void getDocsLists() {
		panel.setText(R.string.loading);
		panel.setVisibility(View.VISIBLE);
		mDocListView.setVisibility(View.GONE);
		// Tasks of the previous scan that are still running drop their results.
		mScan++;
		// Clearing both lists and notifying the adapter at once keeps rows of the previous scan
		// from showing.
		folderlist.clear();
		mDocLists.clear();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

		setProgressBarIndeterminateVisibility(true);

		String externalPath = Util.getExternalStorageDirectory();
		String phonestoragePath = Util.getPhoneStorageDirectory();
		// With no storage path at all, refreshListView sees empty lists and shows the no-file
		// text.
		if (externalPath == null && phonestoragePath == null)
			refreshListView();
		else {
			File externaldir = null;
			File phonedir = null;

			if (externalPath != null)
				externaldir = new File(externalPath);
			if (phonestoragePath != null)
				phonedir = new File(phonestoragePath);

			ArrayList<File> filelist = new ArrayList<File>();

			File[] files;
			if (externaldir != null) {
				files = externaldir.listFiles();
				if (files != null && files.length > 0) {
					for (File f : files) {
						if (f.isFile())
							filelist.add(f);
						else {
							
							String dirname = f.getName();
							
							// Folders whose name starts with a dot are not searched; loose files
							// at the root are taken whatever their name.
							if (!TextUtils.isEmpty(dirname) && !dirname.startsWith(".")) {
								folderlist.add(f);
							}
						}
					}

				}
			}

			if (phonedir != null) {
				files = phonedir.listFiles();
				if (files != null && files.length > 0) {
					for (File f : files) {
						if (f.isFile())
							filelist.add(f);
						else
							
						{
							String dirname = f.getName();
							if (!TextUtils.isEmpty(dirname) && !dirname.startsWith(".")) {
								folderlist.add(f);
							}
						}
					}
				}
			}
			if (filelist.size() > 0) {
				// GetDocInfoTask uses execute(), while SearchTask below names the thread pool
				// executor explicitly.
				new GetDocInfoTask(filelist).execute();
			}

			int total = folderlist.size();
			if (total > 0) {
				// The chunk size is one more than total / TASK_POOL, so at most TASK_POOL chunks
				// cover all folders. For example, 45 folders give getLen 3 and chunks 0–3, 3–6, …,
				// 42–45, and the loop breaks after 15 tasks; 5 folders give one folder per task
				// and 5 tasks.
				int getLen = total / TASK_POOL + 1;
				
				ArrayList<File> folderlistbytask = new ArrayList<File>();
				for (int i = 0; i < TASK_POOL; i++) {
					int start = 0;
					int end = 0;
					// The last allowed chunk takes all remaining folders.
					if (i == TASK_POOL - 1) {
						start = i * getLen;
						end = total;
						folderlistbytask.addAll(folderlist.subList(start, end));
					} else {
						start = i * getLen;
						end = (i + 1) * getLen;
						if (end >= total)
							end = total;
						Utility.w("Cloud", "111total: " + total + " i: " + i
								+ " start: " + start + " end: " + end);
						folderlistbytask
								.addAll(folderlist.subList(start, end));
					}
					Utility.w("Cloud", "total: " + total + " i: " + i
							+ " start: " + start + " end: " + end);
					Utility.w("Cloud", "folderlistbytask size: "
							+ folderlistbytask.size());
					// Each task gets its own copy because folderlistbytask is cleared right after
					// the task is started.
					ArrayList<File> tmp = new ArrayList<File>();
					tmp.addAll(folderlistbytask);
					// If the executor rejects the task, the exception is dropped and the loop goes
					// on to the next chunk.
					try {
						new SearchTask(tmp).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
					} catch (RejectedExecutionException e) {
					}
			
					folderlistbytask.clear();
					// Stops once a chunk has reached the end, so no empty chunks are started.
					if (end >= total) {
						break;
					}
				}
			}
			// No task has reported yet, so mDocLists is empty here. With no folders this shows the
			// no-file text until GetDocInfoTask adds rows; otherwise the loading panel stays.
			refreshListView();
		}
	}

	/**
	 * Returns a row map only for the listed extensions, compared ignoring case, and null for
	 * anything else, including a null extension; callers skip null.
	 */
	private HashMap<String, Object> getDocInfo(String extendNm, File f) {
		HashMap<String, Object> map = null;
		if (extendNm != null
				&& (extendNm.equalsIgnoreCase("doc")
						|| extendNm.equalsIgnoreCase("docx")
						|| extendNm.equalsIgnoreCase("txt")
						|| extendNm.equalsIgnoreCase("xls")
						|| extendNm.equalsIgnoreCase("xlsx")
						|| extendNm.equalsIgnoreCase("ppt")
						|| extendNm.equalsIgnoreCase("pptx")
						|| extendNm.equalsIgnoreCase("pdf"))) {
			map = new HashMap<String, Object>();

			// The icon is chosen per type, so "docx" shares the doc icon, "xlsx" the xls icon, and
			// so on.
			if (extendNm.equalsIgnoreCase("txt")) {
				map.put("docinfoicon", R.drawable.file_icon_text);
			} else if (extendNm.equalsIgnoreCase("xls")
					|| extendNm.equalsIgnoreCase("xlsx")) {
				map.put("docinfoicon", R.drawable.file_icon_xls);
			} else if (extendNm.equalsIgnoreCase("doc")
					|| extendNm.equalsIgnoreCase("docx")) {
				map.put("docinfoicon", R.drawable.file_icon_doc);
			} else if (extendNm.equalsIgnoreCase("ppt")
					|| extendNm.equalsIgnoreCase("pptx")) {
				map.put("docinfoicon", R.drawable.file_icon_ppt);
			} else if (extendNm.equalsIgnoreCase("html")) {
				map.put("docinfoicon", R.drawable.file_icon_html);
			} else if (extendNm.equalsIgnoreCase("chm")) {
				map.put("docinfoicon", R.drawable.file_icon_ebook);
			} else if (extendNm.equalsIgnoreCase("pdf")) {
				map.put("docinfoicon", R.drawable.file_icon_pdf);
			}
			map.put("docinfotxt", f.getName());
			map.put("docpathtxt", f.getPath());
		}
		return map;
	}

	// walk the folder tree under dest and collect the doc files
	public ArrayList<HashMap<String, Object>> getAllDocFilesForQuick(
			Context mContext, File dest) {

		// Walks the tree depth-first with an explicit stack instead of recursion, so deep trees do
		// not grow the call stack. Each file goes through getDocInfo, and each folder is pushed to
		// be visited later. Returns null once mQuit is seen.
		ArrayList<HashMap<String, Object>> currentlist = new ArrayList<HashMap<String, Object>>();

		Stack<File> stack = new Stack<File>();

		stack.push(dest); // start with the root
		while (!stack.isEmpty()) {
			if (mQuit) {
				currentlist = null;
				break;
			}
			File fileInStack = stack.pop();// get the next file to process
			// listFiles returns null for unreadable folders, which are then skipped.
			File[] files = fileInStack.listFiles();
			if (files != null) {
				for (File f : files) {// push sub-folders and process this
										// later
					if (f.isFile()) {
						if (mQuit)
							return null;

						String extendNm = getFileExtendName(f.getName());

						HashMap<String, Object> map = getDocInfo(extendNm, f);
						if (map != null) {
							currentlist.add(map);
						}

					} else {
						if (mQuit)
							return null;
						stack.push(f);
					}
				}
			}
		}
		return currentlist;
	}

	/**
	 * Returns the text after the last dot, or null when there is no dot; for example,
	 * "report.v2.PDF" gives "PDF" and ".profile" gives "profile". A null filename throws.
	 */
	public static String getFileExtendName(String filename) {
		String extendName = null;
		int index = filename.lastIndexOf('.');
		if (index == -1) { // no extend
			extendName = null;
		} else {
			extendName = filename.substring(index + 1);
		}
		return extendName;
	}

	/**
	 * Deletes each selected path; on failure a toast names the path, and on success the first row
	 * with that path is removed.
	 */
	public void deleteDocItem(Context mContext, HashSet<String> filePaths) {
		for (String filePathToDeleteItem : filePaths) {
			File file = new File(filePathToDeleteItem); // filePaths are doc
														// abs path by get
														// select item !!
			if (file.exists()) {
				Utility.e("Cloud", "file exist----------");
			}
			try {
				if (file.delete() == false) {
					Toast.makeText(
							this,
							filePathToDeleteItem
									+ getString(R.string.file_del_fail),
							Toast.LENGTH_SHORT).show();
				} else
					for (HashMap<String, Object> map : mDocLists) { // not
																		// contain
																		// after
																		// delete
						if (map.get("docpathtxt").equals(filePathToDeleteItem)) {
							mDocLists.remove(map);
							// Breaking right after remove stops the for-each from going on over a
							// list that was just changed, which would throw
							// ConcurrentModificationException.
							break;
						}
					}
			} catch (Exception e) {
				Utility.e("Cloud", e.toString());
			}
		}
		// The list is refreshed once, after all deletions.
		refreshListView();
	}

	public void renameDocItemAlertdg(Context mContext,
			HashSet<String> filePaths) {
		// One dialog is created per selected path. Each OkClick keeps its own dialog and makes it
		// mEditDialog again before renaming, so it reads that dialog's text.
		for (String filePathToRenameItem : filePaths) {
			// The prompt is rebuilt for each path, so each dialog shows the path it renames.
			mainText = getString(R.string.editdialog_rename_subject);
			mainText += ":\n" + filePathToRenameItem + "\n\n"
					+ getString(R.string.editdialog_input_subject);

			OkClick okClick = new OkClick(filePathToRenameItem);
			mEditDialog = okClick.mDialog = new EditDialog(this,
					getString(R.string.editdialog_rename_title), mainText,
					mEditText, okClick, // pass click
																	// listener
					new DialogInterface.OnClickListener() { // cancel anytime
								public void onClick(DialogInterface d, int i) {
									mEditText = null;
									mEditDialog = null;
								}
							});
		}
	}

	/**
	 * Shows the list when there are rows, and the loading or no-file panel otherwise. Sorting and
	 * hiding the progress spinner wait until folderlist is empty, meaning every SearchTask of the
	 * scan has reported.
	 */
	public void refreshListView() {

		if (!mQuit) {
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();

			if (mDocLists != null && mDocLists.size() > 0) {
				panel.setVisibility(View.GONE);
				mDocListView.setVisibility(View.VISIBLE);
				if (folderlist.size() == 0) {
					// Sorts by file name ignoring case; a missing name throws inside compare, and
					// that pair counts as equal.
					Collections.sort(mDocLists,
							new Comparator<HashMap<String, Object>>() {
								public int compare(HashMap<String, Object> arg0,
										HashMap<String, Object> arg1) {

									// After destroy every pair compares as equal, which makes the
									// sort cheap.
									if (mQuit)
										return 0;

									try {
										return ((String) arg0
												.get("docinfotxt"))
												.compareToIgnoreCase((String) arg1
														.get("docinfotxt"));
									} catch (Exception e) {
										return 0; // sort exception not e.print
									}
								}
							});

					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					setProgressBarIndeterminateVisibility(false);
				}
			} else {
				// While folders are still pending, the loading panel set by getDocsLists stays up.
				if (folderlist.size() == 0) {
					panel.setText(R.string.nofile);
					panel.setVisibility(View.VISIBLE);
					mDocListView.setVisibility(View.GONE);
					setProgressBarIndeterminateVisibility(false);
				}
			}
		}
	}

	public void renameDocItem(Context mContext, String filePath) {
		File oldFile = new File(filePath);
		// This needs mEditDialog to be non-null, and the cancel listener sets it to null; OkClick
		// sets it to its own dialog first. The new name is placed in the old file's parent folder.
		mEditText = mEditDialog.getEditText();
		// The new name goes in the old file's folder, so "/sdcard/docs/a.txt" renamed to "b.txt"
		// becomes "/sdcard/docs/b.txt".
		String newPath = oldFile.getParent() + "/" + mEditText;
		File newFile = new File(newPath);
		if (oldFile.renameTo(newFile)) {
			// Each row with the old path gets the new name and path; on failure only a toast is
			// shown and the rows stay unchanged.
			for (HashMap<String, Object> map : mDocLists) {
				if (map.get("docpathtxt").equals(filePath)) {
					map.put("docinfotxt", mEditText);
					map.put("docpathtxt", newPath);
				}
			}
		} else {
			Toast.makeText(this, R.string.CLOUD_OP_FAIL_RENAME, Toast.LENGTH_SHORT).show();
		}
		refreshListView();
	}

	/**
	 * Builds a file Uri for each selected path and hands them to Util.doShare together.
	 */
	public void uploadDocItem(Context mContext, HashSet<String> filePaths) {
		ArrayList<Uri> uriList = new ArrayList<Uri>();
		for (String filePathToUploadItem : filePaths) {
			File uploadFile = new File(filePathToUploadItem);
			Uri uri = Uri.fromFile(uploadFile);
			uriList.add(uri);
		}
		if (uriList != null)
			Util.doShare(mContext, uriList);
	}

	/**
	 * Click listener of one rename dialog; it binds the selected path to its own dialog, so with
	 * several dialogs open each one renames its own file.
	 */
	class OkClick implements DialogInterface.OnClickListener {

		private String mSelectedFilePath;
		EditDialog mDialog;

		public OkClick(String filePath) {
			mSelectedFilePath = filePath;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Must come before renameDocItem, which reads the new name from mEditDialog.
			LocalDoclistManager.this.mEditDialog = mDialog;
			renameDocItem(LocalDoclistManager.this, mSelectedFilePath);
		}

	}

	/**
	 * Builds rows for the files lying directly in the storage roots.
	 */
	private class GetDocInfoTask extends
			AsyncTask<Void, Integer, ArrayList<HashMap<String, Object>>> {

		ArrayList<File> mList;
		/**
		 * Set when the task is constructed in getDocsLists, after mScan was incremented, so it
		 * holds that scan's number.
		 */
		int mScanOf = mScan;

		public GetDocInfoTask(ArrayList<File> list) {
			mList = list;
		}

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(
				Void... params) {

			if (mQuit)
				return null;

			ArrayList<HashMap<String, Object>> curlist = new ArrayList<HashMap<String, Object>>();
			try {
				// An exception stops this loop, and the rows built so far are returned.
				for (File f : mList) {
					String extendNm = getFileExtendName(f.getName());
					HashMap<String, Object> map = getDocInfo(extendNm, f);
					if (map != null) {
						curlist.add(map);
					}
				}
			} catch (Exception e) {
			}
			return curlist;

		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> list) {
			// Results of an older scan are dropped, and so is the null result of a task that saw
			// mQuit.
			if (list != null && mScanOf == mScan) {
				for (HashMap<String, Object> info : list) {
					// HashMap equality compares all entries, so a row identical to one already
					// listed is not added twice; rows from unmounted storage are skipped.
					if (!mDocLists.contains(info) && isRealfile(info))
						mDocLists.add(info);
				}
				refreshListView();
			}

		}

	}

	/**
	 * Walks one chunk of root folders in the background.
	 */
	private class SearchTask extends
			AsyncTask<Void, Integer, ArrayList<HashMap<String, Object>>> {

		ArrayList<File> mList;
		int mScanOf = mScan;

		public SearchTask(ArrayList<File> list) {
			mList = list;
		}

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(
				Void... params) {

			if (mQuit) {
				Utility.e("Cloud", "taksk cancel--------------");
				return null;
			}
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			try {
				Utility.w("Cloud", "mList size: " + mList.size());
				for (File f : mList) {

					Utility.w("Cloud", "dir: " + f.getPath());
					// When a walk sees mQuit it returns null; addAll then throws, and the catch
					// below ends the task with the rows gathered so far.
					ArrayList<HashMap<String, Object>> found = getAllDocFilesForQuick(
							LocalDoclistManager.this, f);
					list.addAll(found);
					Utility.w("Cloud", "dir: " + f.getPath() + "get "
							+ found.size());

				}
			} catch (Exception e) {
			}
			return list;

		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> list) {
			if (list != null && mScanOf == mScan) {

				for (HashMap<String, Object> info : list) {
					if (!mDocLists.contains(info) && isRealfile(info))
						mDocLists.add(info);
				}

				// Removing this chunk's folders marks the chunk as done; once all chunks of the
				// scan have reported, folderlist is empty and refreshListView sorts the rows and
				// stops the spinner.
				for (File f : mList) {
					if (folderlist.contains(f)) {
						folderlist.remove(f);
					}
				}
				Utility.w("Cloud", "folderlist.size()" + folderlist.size()
						+ "doc size " + mDocLists.size());
				refreshListView();
			}

		}

	}

	/**
	 * A plain tap shows the detail dialog for that row's path; the file is opened only from that
	 * dialog.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		HashMap<String, Object> selMap = (HashMap<String, Object>) l
				.getItemAtPosition(position);
		String path = (String) (selMap.get("docpathtxt"));
		File file = new File(path);
		createFileDetailDlg(file).show();
	}

	private void openFile(String docSelected) {
		Util.openFile(this, docSelected);
	}

	/**
	 * Fills the detail layout with the file's name, size and absolute path.
	 */
	private View createFileDetailView(File detail) {
		View detailView = LayoutInflater.from(this).inflate(
				R.layout.file_detail_local, null);

		TextView nameTxt = (TextView) detailView
				.findViewById(R.id.detail_filename);
		TextView sizeTxt = (TextView) detailView
				.findViewById(R.id.detail_filesize);
		TextView pathTxt = (TextView) detailView
				.findViewById(R.id.detail_ocal_file_position);
		nameTxt.setText(detail.getName());
		try {
			// The size comes from the stream's available() count, formatted by
			// Util.convertFileSize; if the file cannot be opened, the size view keeps its layout
			// text.
			FileInputStream fis = new FileInputStream(detail.getAbsolutePath());
			sizeTxt.setText(Util.convertFileSize(fis.available()));
			fis.close();
		} catch (FileNotFoundException notFound) {
			notFound.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		pathTxt.setText(detail.getAbsolutePath());
		return detailView;
	}

	/**
	 * Handles the multiple-choice action mode: it tracks the selected paths and positions and runs
	 * delete, rename and share on the paths.
	 */
	private class SelectModeCallback implements AbsListView.MultiChoiceModeListener {
		/**
		 * Keyed by path, so the actions work on files rather than list positions; both sets are
		 * replaced each time the action mode starts.
		 */
		private HashSet<String> mSelectedFilePaths;
		private HashSet<String> mSelectedPositionIds;
		private View mMultiSelectActionBarView;
		private ImageView mSelectToggler;
		private TextView mSelectedConvCount;

		/**
		 * Inside the action mode each setItemChecked call fires onItemCheckedStateChanged, which
		 * keeps the sets and the counter in step.
		 */
		private void clearSelect() {
			final int count = getListView().getAdapter().getCount();
			for (int i = 0; i < count; ++i) {
				getListView().setItemChecked(i, false);
			}
			getListView().invalidateViews();
		}

		private void allSelect() {
			final int count = getListView().getAdapter().getCount();
			for (int i = 0; i < count; ++i) {
				getListView().setItemChecked(i, true);
			}
			getListView().invalidateViews();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getMenuInflater().inflate(R.menu.localapklist_multi_select_menu,
					menu);
			mSelectedFilePaths = new HashSet<String>();
			mSelectedPositionIds = new HashSet<String>();
			// The custom bar view and its toggle listener are built once and reused by later
			// action modes; the count view is looked up each time.
			if (mMultiSelectActionBarView == null) {
				mMultiSelectActionBarView = LayoutInflater.from(
						LocalDoclistManager.this).inflate(
						R.layout.localapklist_list_multi_select_actionbar,
						null);
				mSelectToggler = (ImageView) mMultiSelectActionBarView
						.findViewById(R.id.toggler);
				if (hasSelectAll())
					mSelectToggler
							.setImageResource(R.drawable.actionmode_button_cancel_selectall_bk);
				else
					mSelectToggler
							.setImageResource(R.drawable.actionmode_button_selectall_bk);
				if (mSelectToggler != null) {
					mSelectToggler.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (hasSelectAll())
								clearSelect();
							else
								allSelect();
						}
					});
				}
			}
			mSelectedConvCount = (TextView) mMultiSelectActionBarView
					.findViewById(R.id.selected_conv_count);
			mSelectedConvCount
					.setText("" + getListView().getCheckedItemCount());
			mode.setCustomView(mMultiSelectActionBarView);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int itemId = item.getItemId();
			switch (itemId) {

			case R.id.file_delete:
				ListView listView = getListView();
				mListToDelete = listView.getCheckedItemIds();
				mSelectToggler.setImageResource(R.drawable.button_delete_normal);
				// Finishing the mode before the dialog is shown leaves mSelectedFilePaths in
				// place, since onDestroyActionMode does not clear it, so the dialog can still
				// delete those paths.
				mode.finish();
				if (mSelectedFilePaths != null && mSelectedFilePaths.size() > 0) {
					// The count picks the plural form and also fills in the number in the message.
					String msg = getResources().getQuantityString(
							R.plurals.delete_docfiles,
							mSelectedFilePaths.size(),
							mSelectedFilePaths.size());

					View detailView = LayoutInflater.from(
							LocalDoclistManager.this).inflate(
							R.layout.file_delete_diag, null);
					TextView msgTxt = (TextView) detailView
							.findViewById(R.id.diag_delete);
					msgTxt.setText(msg);
					new android.app.AlertDialog.Builder(LocalDoclistManager.this, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.delete)
							.setView(detailView)
							.setPositiveButton(
									android.R.string.ok,
									new android.content.DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											if (mSelectedFilePaths.size() > 0) {
												deleteDocItem(
														LocalDoclistManager.this,
														mSelectedFilePaths);
											}
										}
									}).setNegativeButton(android.R.string.cancel, null)
							.show();
				}
				break;
			case R.id.file_rename:
				renameDocItemAlertdg(LocalDoclistManager.this,
						mSelectedFilePaths);
				break;
			case R.id.file_upload:
				uploadDocItem(LocalDoclistManager.this, mSelectedFilePaths);
				break;
			}
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			String path = null;
			ListView listView = getListView();
			LocalDoclistSimpleAdapter checkChangedAdapter = (LocalDoclistSimpleAdapter) listView
					.getAdapter();
			HashMap<String, Object> selMap = (HashMap<String, Object>) listView
					.getItemAtPosition(position);
			// The row is read through the list view, so the path is that of the row shown at this
			// position.
			path = (String) (selMap.get("docpathtxt"));
			if (checked) {
				mSelectedFilePaths.add(path);
				mSelectedPositionIds.add(Integer.toString(position));
			} else {
				mSelectedFilePaths.remove(path);
				mSelectedPositionIds.remove(Integer.toString(position));
			}

			// The toggle shows the cancel-all icon when every row is checked and the select-all
			// icon otherwise.
			if (hasSelectAll())
				mSelectToggler
						.setImageResource(R.drawable.actionmode_button_cancel_selectall_bk);
			else
				mSelectToggler
						.setImageResource(R.drawable.actionmode_button_selectall_bk);

			mSelectedConvCount.setText("" + listView.getCheckedItemCount());
			// The adapter is given the current position set after each change.
			checkChangedAdapter.setSelectedPositionIds(mSelectedPositionIds);

		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Log.w("EditRefusalSMS", "onDestroyActionMode");
		}

		/**
		 * True when every row is checked; with an empty list, 0 equals 0 and this also returns
		 * true.
		 */
		private boolean hasSelectAll() {
			return (mDocListView.getCheckedItemCount() == mDocListView
					.getCount());
		}
	}

	/**
	 * Builds the dialog but does not show it, so the caller must call show(); its open button
	 * passes the absolute path to Util.openFile through openFile.
	 */
	private AlertDialog.Builder createFileDetailDlg(File detail) {
		View detailView = createFileDetailView(detail);
		final String path = detail.getAbsolutePath();
		android.app.AlertDialog.Builder detailDialog = new android.app.AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.title_detail).setView(detailView);
		detailDialog.setPositiveButton(R.string.local_file_open,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						openFile(path);
					}
				});
		detailDialog.setNegativeButton(R.string.cancel, null);
		return detailDialog;
	}

}
