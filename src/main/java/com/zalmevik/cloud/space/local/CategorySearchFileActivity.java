/*
 * Lists the documents or APK files of one category on the device and lets the user open, install,
 * share or delete them. onCreate picks the category from the "type" extra, then init builds the
 * list and adapter, starts a background HandlerThread and posts one search message to it. The
 * search thread queries FileCategoryHelper, collects the paths that exist into searchFileMap, and
 * periodically signals mMainHandler, which hands a new map filled from those results to the
 * adapter on the UI thread. Multi-select is handled by an inner MultiChoiceModeListener whose
 * delete action runs deleteDocItem on a worker thread and reports back through multiActionHandler.
 */
package com.zalmevik.cloud.space.local;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore.Audio;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.controller.TaskManagerFr;
import com.zalmevik.cloud.space.local.FileCategoryHelper.FileCategory;
import com.zalmevik.cloud.space.local.category.FileSortHelper;
import com.zalmevik.cloud.space.local.search.SearchFileAdapter;
import com.zalmevik.cloud.space.local.search.SearchFileMap;
import com.zalmevik.cloud.space.server.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

@SuppressWarnings("deprecation")
public class CategorySearchFileActivity extends Activity {
	/**
	 * Message code used on both mSearchHandler and mMainHandler, so removeMessages with it drops
	 * any still-pending search or refresh.
	 */
	private final int SEARCH_MSG = 1;
	private static final String SEARCH_THREAD_NAME = "SearchFileThread";
	private ProgressDialog pd;
	private SearchView mSearchView = null;
	private TextView mSearchAt = null;
	private TextView mSearchResBegin = null;
	private TextView mSearchResEnd = null;
	private String mLastQuery = null;
	private String mUserQuery = null;
	public SearchFileAdapter mAdapter = null;
	Handler mMainHandler = null;
	Handler mSearchHandler = null;
	AbsListView mListView = null;
	private TextView mEmptyTextviewRes = null;
	ImageButton taskImageButton = null;
	ImageButton refreshImageButton = null;
	public static String SEARCH_ACTION_EXTRA = "allpath";
	private FileCategory mCategory;
	private FileCategoryHelper mFileCategoryHelper;
	private ActionMode mActionMode;
	/**
	 * Message code sent to multiActionHandler when the background delete thread finishes.
	 */
	private static final int ACTION_MULTI_DELETE = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras(); 
		// Only the values "doc" and "application" set mCategory; otherwise it stays null and each
		// later check against Apk or Doc falls to its else branch.
		if (extras != null && extras.containsKey("type")){
			if(extras.getString("type").equals("doc"))
				mCategory = FileCategory.Doc;
			else if(extras.getString("type").equals("application"))
				mCategory = FileCategory.Apk;
		}
		setContentView(R.layout.mainlayout_searchfile_category);
		// init must run after setContentView, since it looks up the list and empty views by id.
		init();
		final android.app.ActionBar actionBar = getActionBar();
		final BitmapDrawable background = new BitmapDrawable(
				BitmapFactory
						.decodeResource(getResources(), R.drawable.cloud_for_title_bg));
		actionBar.setBackgroundDrawable(background);
		actionBar.setCustomView(R.layout.local_title_withoutrefresh);
		// The mask limits the change to DISPLAY_SHOW_CUSTOM, so the custom title layout is shown
		// without touching the other display flags.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		if(mCategory==FileCategory.Apk){
			actionBar.setTitle(R.string.local_application);
		}else{
			actionBar.setTitle(R.string.local_doc);
		}
		taskImageButton = (ImageButton) findViewById(R.id.img_taskmanager);
		taskImageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(CategorySearchFileActivity.this,
						TaskManagerFr.class));
			}
		});
	}
     
	
	/**
	 * Order matters: the adapter must exist before any main-handler refresh reads it, and the
	 * search handler must exist before the first message is posted to it.
	 */
	private boolean init() {
		initPad(false);
		initSearchResList();
        initSearchHandlerAndThread();
        initTextView();
        //start query
        mSearchHandler.removeMessages(SEARCH_MSG);
        Message msg =  mSearchHandler.obtainMessage();
        msg.what = SEARCH_MSG;
        mSearchHandler.sendMessage(msg);
        return true;
    }

    /**
     * With nofile false the empty view reads "searching"; with true it shows the category's
     * no-result text. It is always made visible, so callers hide it themselves once results
     * arrive.
     */
    private void initPad(boolean nofile) {
        mEmptyTextviewRes = (TextView) findViewById(android.R.id.empty);
        if (nofile){
           if(mCategory==FileCategory.Apk){
        	   mEmptyTextviewRes.setText(R.string.noapplition);
           }else{
        	   mEmptyTextviewRes.setText(R.string.nofile);
           }
        }else
           mEmptyTextviewRes.setText(R.string.searching);
        mEmptyTextviewRes.setVisibility(View.VISIBLE);
    }
    
    private void initTextView() {
    }

    private boolean initSearchResList() {
		mListView = (AbsListView) findViewById(android.R.id.list);
		// The adapter is told which category to show by the string "apk" or "doc"; any category
		// other than Apk gets "doc".
		if(mCategory==FileCategory.Apk){
			mAdapter = new SearchFileAdapter(this,
					android.R.id.list, mListView, "apk");
		}else{
			mAdapter = new SearchFileAdapter(this,
					android.R.id.list, mListView, "doc");
		}
		mListView.setAdapter(mAdapter);
		// Modal multiple choice starts the contextual action mode on long press and routes check
		// changes to CategorySearchFileMultiChoiceMode.
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListView.setMultiChoiceModeListener(new CategorySearchFileMultiChoiceMode());
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// A tap opens the details dialog for the File at that position rather than
					// acting on the file directly.
					createFileDetailDlg(
							mAdapter.getItem(position)).show();

			}
		});
		return true;
	}

	private AlertDialog.Builder createFileDetailDlg(File detail) {
		View detailView = createFileDetailView(detail);
		final String docPath = detail.getAbsolutePath();
		AlertDialog.Builder detailFileDlg = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.title_detail)
				.setView(detailView);
		// Doc entries get an Open button; every other category, including an unset one, gets an
		// install button that hands the path to openFileForApk.
		if(mCategory==FileCategory.Doc){
		detailFileDlg.setPositiveButton(
				R.string.local_file_open,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openFile(docPath);
					}
				});
		}else{
			detailFileDlg.setPositiveButton(
				R.string.local_file_setup,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openFileForApk(docPath);
					}
				});
		}
		detailFileDlg.setNegativeButton(R.string.cancel, null);
		return detailFileDlg;
	}

	/**
	 * Build and return the File detailed information view.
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
		// The size shown comes from available() on a freshly opened stream; if opening or reading
		// fails, the size field keeps its inflated content and the error is only printed.
		try {
			FileInputStream fis = new FileInputStream(
					detail.getAbsolutePath());
			try {
				sizeTxt.setText(Util.convertFileSize(fis.available()));
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		pathTxt.setText(detail.getAbsolutePath());
		return detailView;
	}
	
	/**
	 * open the select document file
	 */
	private void openFile(String docSelected) {
		File selectedFile = new File(docSelected);
		Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.fromFile(selectedFile);
		// The MIME type is picked from the first matching FileOperation check, so a PDF gets
		// application/pdf; a file matching none leaves the intent with no data or type.
		if (FileOperation.isDocFile(selectedFile)) {
			openFileIntent.setDataAndType(data,
					"application/msword");
		} else if (FileOperation.isPdfFile(selectedFile)) {
			openFileIntent.setDataAndType(data,
					"application/pdf");
		} else if (FileOperation.isPptFile(selectedFile)) {
			openFileIntent.setDataAndType(data,
					"application/vnd.ms-powerpoint");
		} else if (FileOperation.isXlsFile(selectedFile)) {
			openFileIntent.setDataAndType(data, "application/vnd.ms-excel");
		} else if (FileOperation.isTxtFile(selectedFile)) {
			openFileIntent.setDataAndType(data, "text/plain");
		} else if (FileOperation.isHtmlFile(selectedFile)) {
			openFileIntent.setDataAndType(data, "text/html");
		}
		startActivity(openFileIntent);
	}

	private boolean initSearchHandlerAndThread(){
		// Created on the main thread with no looper argument, so its messages are handled on the
		// UI thread.
		mMainHandler = new Handler() {
			public void handleMessage(Message msg) {
				mainHandlerMessage(msg);
			}
		};
		
		// The dedicated thread owns the search looper, so queries run off the UI thread one
		// message at a time.
		HandlerThread thread = new HandlerThread(SEARCH_THREAD_NAME);
		thread.start();
		mSearchHandler = new Handler(thread.getLooper()) {
			public void handleMessage(Message msg) {
				searchHandlerMessage(msg);
			}
		};
		return true;
	}
    
	private boolean mainHandlerMessage(Message msg){
		// The adapter gets a new map filled from searchFileMap rather than the field itself, which
		// the search thread keeps adding to or replaces.
		SearchFileMap map = new SearchFileMap();
		map.addAll(searchFileMap);
		mAdapter.mSearchFileMap = map ;
		mAdapter.notifyDataSetChanged();
		int count = mAdapter.getCount();
		// Hides the empty view when results exist; otherwise it switches the view to the no-result
		// text.
		if(count>0){
			mEmptyTextviewRes.setVisibility(View.GONE);
		}else{
			initPad(true);
			mEmptyTextviewRes.setVisibility(View.VISIBLE);
		}
		return true;
	}
	private SearchFileMap searchFileMap = null;
	/**
	 * Runs on the search thread. Each run starts a new searchFileMap, so results from an earlier
	 * run are replaced rather than merged.
	 */
	private boolean searchHandlerMessage(Message msg){
		searchFileMap = new SearchFileMap();
		mFileCategoryHelper = new FileCategoryHelper(this);
		Cursor cursor = mFileCategoryHelper.query(mCategory, FileSortHelper.SortMethod.name);
		if (cursor!= null) {
			int count = cursor.getCount();
			for (int x = 0; x < count; x++) {
				cursor.moveToPosition(x);
				// The media DATA column holds the file path, and rows whose file no longer exists
				// are skipped.
				String dataPath = cursor.getString(cursor.getColumnIndex(Audio.Media.DATA));
				File file = new File(dataPath);
				if(file.exists()){
					searchFileMap.add(new File(dataPath));
				}
				// Partial results are pushed at x = 5, 105, 205 and so on. The queued refresh is
				// dropped, one is sent now and another a second later, so the list catches up even
				// if more files were added after the immediate refresh ran.
				if(x%100 ==5){
					mMainHandler.removeMessages(SEARCH_MSG);
					mMainHandler.sendEmptyMessage(SEARCH_MSG);
					mMainHandler.sendEmptyMessageDelayed(SEARCH_MSG, 1000);
				}
			}
			// A final immediate and delayed refresh after the loop shows the complete list; with a
			// null cursor no refresh is sent and the "searching" text stays.
			mMainHandler.removeMessages(SEARCH_MSG);
			mMainHandler.sendEmptyMessage(SEARCH_MSG);
			mMainHandler.sendEmptyMessageDelayed(SEARCH_MSG, 1000);
		}
		return true;
	}

	/**
	 * 删除选中doc文件列表
	 * @param mContext  
	 * @param filePaths 删除选中文件列表
	 */
	public void deleteDocItem(Context mContext,HashSet<String> filePaths){
		// Runs on the worker thread started from the delete dialog. Each path is attempted on its
		// own, and an exception on one is logged before the loop moves to the next.
		for (String filePathToDeleteItem : filePaths) {
			final File file = new File(filePathToDeleteItem);
			if (file.exists()) {
				Utility.e("Cloud", "file exist----------");
			}
			try {
				boolean result = file.delete();
				if (!result) {
					// called from a worker thread, so the toast has to be shown on the UI thread
					final String failMsg = filePathToDeleteItem + getString(R.string.file_del_fail);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CategorySearchFileActivity.this,
									failMsg,
									Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					// the list reads the adapter's data on the UI thread, so it changes there too
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.mSearchFileMap.remove(file);
							mAdapter.notifyDataSetChanged();
						}
					});
				}

			} catch (Exception e) {
				Utility.e("Cloud", e.toString());
			}
		}
		
	}

	/**
	 * One instance is attached to the list for the activity's life. Its selection sets are
	 * recreated each time an action mode starts, while the custom action bar view is inflated once
	 * and reused.
	 */
	private class CategorySearchFileMultiChoiceMode implements MultiChoiceModeListener {
		private ImageView mSelectToggler;
		private View mMultiSelectActionBarView;
		private TextView mSelectedConvCount;
		private TextView mTitleView = null;
		private TextView mSubTitleView = null;
		private ImageButton mSelectAllButton = null;
		private HashSet<String> mSelectedFilePaths;
		private HashSet<String> mSelectedPositionIds ;
		@Override
		public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
			switch(item.getItemId()){
			case R.id.file_upload:
				// Upload passes the selected paths on for sharing and leaves the action mode open.
				uploadDocItem(CategorySearchFileActivity.this,mSelectedFilePaths);
				break;
			case R.id.file_delete:
				mSelectToggler.setImageResource(R.drawable.button_delete_normal);
				// The mode is finished before the confirmation dialog appears; onDestroyActionMode
				// leaves mSelectedFilePaths intact, so the dialog's delete still sees the
				// selection.
				mode.finish();
				if(mSelectedFilePaths!=null&&mSelectedFilePaths.size()>0){
					// The count both picks the plural form and fills the message; Apk uses its own
					// plural resource in place of the doc one.
					String msg = getResources().getQuantityString(
							R.plurals.delete_docfiles, mSelectedFilePaths.size(),
							mSelectedFilePaths.size());
					if(mCategory==FileCategory.Apk){
						msg = getResources().getQuantityString(
								R.plurals.delete_apkfiles, mSelectedFilePaths.size(),
								mSelectedFilePaths.size());
					}
					View detailView = LayoutInflater.from(CategorySearchFileActivity.this)
							.inflate(R.layout.file_delete_diag, null);
			        TextView msgTxt = (TextView) detailView.findViewById(R.id.diag_delete);
			        msgTxt.setText(msg);
					new AlertDialog.Builder(CategorySearchFileActivity.this,AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(R.string.delete)
					.setView(detailView)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,int whichButton) {
									pd = ProgressDialog.show(CategorySearchFileActivity.this, getString(R.string.FileDelProgressDlg_DELETE_DLG_TITLE),
											getString(R.string.FileDelProgressDlg_DELETE_DLG_WATING));
									// Deletion runs on a new thread while the progress dialog
									// shows; when it finishes it posts ACTION_MULTI_DELETE so that
									// multiActionHandler dismisses the dialog on the UI thread.
									new Thread(){
										public void run() {
											deleteDocItem(CategorySearchFileActivity.this,mSelectedFilePaths);
											multiActionHandler.sendEmptyMessage(ACTION_MULTI_DELETE);
										};
									}.start();
								}
							}).setNegativeButton(android.R.string.cancel, null)
							.show();
				}
				break;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
			getMenuInflater().inflate(R.menu.localapklist_multi_select_menu, menu);
			// Fresh sets for each action mode, so paths from a previous selection are not carried
			// over.
			mSelectedFilePaths = new HashSet<String>();
			mSelectedPositionIds = new HashSet<String>();
			if (mMultiSelectActionBarView == null) {
				mMultiSelectActionBarView = LayoutInflater.from(CategorySearchFileActivity.this).inflate(R.layout.localapklist_list_multi_select_actionbar, null);
				mSelectToggler = (ImageView)mMultiSelectActionBarView.findViewById(R.id.toggler);
				// The toggler icon reflects whether every row is already checked when the mode
				// starts.
				if(hasSelectAll()){
					mSelectToggler.setImageResource(R.drawable.actionmode_button_cancel_selectall_bk);
				}else{
					mSelectToggler.setImageResource(R.drawable.actionmode_button_selectall_bk);
				}
				// 全选
				if (mSelectToggler != null)
					mSelectToggler.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// Acts as a toggle: with all rows checked it unchecks them, otherwise
							// it checks them all.
							if (hasSelectAll()) {
								clearSelect();
							} else {
								allSelect();
							}
						}
					});
			}
			mSelectedConvCount = (TextView)mMultiSelectActionBarView.findViewById(R.id.selected_conv_count);
			// The counter is read from the list itself, not from the tracked sets.
			mSelectedConvCount.setText("" + mListView.getCheckedItemCount());
			mode.setCustomView(mMultiSelectActionBarView);
			
			return true;
		}
		
		@Override
		public void onDestroyActionMode(android.view.ActionMode mode) {
			
		}

		@Override
		public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed, so it is not redrawn.
			return false;
		}
		
		@Override
		public void onItemCheckedStateChanged(android.view.ActionMode mode,
				int position, long id, boolean checked) {
			// The list item is a File; its path goes into mSelectedFilePaths, and positions are
			// kept as strings in mSelectedPositionIds.
			File file = (File) mListView
					.getItemAtPosition(position);
			String filePath = file.getPath();
			if (checked) {
				mSelectedFilePaths.add(filePath);
				mSelectedPositionIds.add(Integer.toString(position));
			} else {
				mSelectedFilePaths.remove(filePath);
				mSelectedPositionIds.remove(Integer.toString(position));
			}
			if (hasSelectAll()) {
				mSelectToggler.setImageResource(R.drawable.actionmode_button_cancel_selectall_bk);
			} else {
				mSelectToggler.setImageResource(R.drawable.actionmode_button_selectall_bk);
			}
			// 更新title显示
			mSelectedConvCount.setText("" + mListView.getCheckedItemCount());
			
		}
		
		private boolean hasSelectAll(){

			// True when the checked count equals the row count, so an empty list counts as all
			// selected.
			if (mListView.getCheckedItemCount() == mListView.getCount() ){
				return true;
			}else{
				return false;
			}
		
		}
		private void clearSelect() {
			// While the mode is active, each setItemChecked call reports to
			// onItemCheckedStateChanged, keeping the tracked paths and counter in step;
			// invalidateViews then redraws the visible rows.
			int count = mListView.getAdapter().getCount();
			for(int i = 0 ; i <count ; ++ i){
				mListView.setItemChecked(i, false);
			}
			mListView.invalidateViews();
		}
		
		private void allSelect() {
			int count = mListView.getAdapter().getCount();
			for(int i = 0 ; i <count ; ++ i){
				mListView.setItemChecked(i, true);
			}
			mListView.invalidateViews();
		}
		
		private void setSubtitle(android.view.ActionMode mode) {
			int checkedCount = mListView.getCheckedItemCount();
			switch (checkedCount) {
			case 0:
				mSubTitleView.setText(null);
				break;
			default:
				mSubTitleView.setText("" + checkedCount);
				break;
			}
		}
	}
	
	 /**
     * 上传选中doc文件
     * 
     * @param mContext
     *            上下文
     * @param mSelectedDocList
     *            选中文件的list
     */
    public void uploadDocItem(Context mContext, HashSet<String> mSelectedDocList) {
       
        // Each selected path becomes a file Uri, and the whole list is handed to Util.doShare in
        // one call.
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (String filePathToUploadItem : mSelectedDocList) {

            File uploadFile = new File(filePathToUploadItem);
            Uri uri = Uri.fromFile(uploadFile);
            uriList.add(uri);
        }
        if (uriList != null) {
            Util.doShare(mContext, uriList);
        }
    }
    
    /**
     * Built with the main looper during construction, so ACTION_MULTI_DELETE is handled on the UI
     * thread; pd is the dialog created in the delete confirmation.
     */
    private Handler multiActionHandler = new Handler() { 
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ACTION_MULTI_DELETE:
                  pd.dismiss();
                  mAdapter.notifyDataSetChanged();
                  break;
            }
        }
    };

	private void openFileForApk(String docSelected) {
		File selectedFile = new File(docSelected);
		Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.fromFile(selectedFile);
		// The package-archive MIME type lets the system route the APK to a package installer.
		openFileIntent.setDataAndType(data,
				"application/vnd.android.package-archive");
		startActivity(openFileIntent);
	}
}
