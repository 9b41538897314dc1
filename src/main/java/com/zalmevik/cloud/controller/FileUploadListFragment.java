/*
 * Shows the controller's upload tasks in a list with multi-selection deletion, plus deletion of
 * all finished tasks from the options menu or from a controller message. On create it registers
 * its handler as the controller's upload handler, refreshes, and binds the shared upload adapter
 * with an observer that toggles the empty-state text. The handler is cleared on pause and restored
 * on resume when a token exists. Deletion runs in a background task that removes each task through
 * the controller, then updates the upload data set and list on the UI thread.
 */
package com.zalmevik.cloud.controller;

import android.app.ListFragment;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.pcs.BaiduPCSFileTransferTask;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;
import com.zalmevik.cloud.space.server.Util;

import java.util.ArrayList;
import java.util.List;

public class FileUploadListFragment extends ListFragment {
	static final int MENU_DELETE_ALL_DONE = 0;

	private ListView mListView = null;
	private ActionMode mActionMode = null;
	private TextView titleView = null;
	private TextView subTitleView = null;
	private ImageButton selectAllButton = null;
	private TextView mEmptyView = null;

	/**
	 * Handles the controller's refresh and delete-all-done messages while registered as
	 * mTaskMgrUploadHandler; it is bound to the thread that creates the fragment.
	 */
	private Handler mbUiThreadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case Controller.MSG_REFRESH: {
				Controller.instance().refreshUploadList();
				break;
			}
			case Controller.MSG_DELETE_ALL_DONE_TASKS: {
				Log.e("CDS", "handle MSG_DELETE_ALL_DONE_TASKS");
				deleteAllDoneItems();
				break;
			}
			}
		}
	};
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateBackground();
		}

	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When no token is set, thumbnails and caches are cleared and the app is reloaded; the
		// setup below continues either way.
		if (HiCloud.getToken() == null) {
			HiCloud.setToken(null);
			Util.delThumbFolder();
			Utility.deleteShareCache(getActivity());
			Utility.deleteCache(getActivity());
			Util.reloadApp(getActivity());
			}
		// The handler must be in place before the refresh so that messages it triggers reach this
		// fragment; the observer registered here is removed in onDestroy.
		Controller.instance().mTaskMgrUploadHandler = mbUiThreadHandler;
		Controller.instance().refreshUploadList();
		setListAdapter(Controller.instance().mFileUploadAdapter);
		getListAdapter().registerDataSetObserver(mDataSetObserver);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.file_upload_list, container, false);
		mListView = (ListView) v.findViewById(android.R.id.list);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListView.setMultiChoiceModeListener(new ModeCallback());
		mEmptyView = (TextView) v.findViewById(R.id.apk_null);
		updateBackground();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Controller messages are not delivered to this fragment while it is paused.
		Controller.instance().mTaskMgrUploadHandler = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (HiCloud.getToken() != null) {
			Controller.instance().mTaskMgrUploadHandler = mbUiThreadHandler;
			Controller.instance().refreshUploadList();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getListAdapter().unregisterDataSetObserver(mDataSetObserver);
	}

	
	private void toggle_all() {
		// check every item, or uncheck all of them if all are already checked
		boolean checked = true;
		// Example: 4 rows all checked leads to unchecking all four; 2 of 4 checked leads to
		// checking all four.
		int itemcount = Controller.instance().mFileUploadAdapter.getCount();
		int selectcout = mListView.getCheckedItemCount();
		if (itemcount == selectcout) {
			checked = false;
		}
		for (int i = 0; i < Controller.instance().mFileUploadAdapter.getCount(); i++) {
			mListView.setItemChecked(i, checked);
		}
	}

	private void delete_checked_tasks() {
		List<Long> taskids = new ArrayList<Long>();
		// Keys can carry false values for rows that were checked and later unchecked, so each one
		// passes the isItemChecked test first.
		SparseBooleanArray booleanArray = mListView.getCheckedItemPositions();// 获取选中的值
		int j;
		for (int i = 0, size = booleanArray.size(); i < size; i++) {
			j = booleanArray.keyAt(i);
			if (mListView.isItemChecked(j)) {
				Object obj = getListAdapter().getItem(j);
				if (obj != null) {
					BaiduPCSFileTransferTask item = (BaiduPCSFileTransferTask) obj;
					taskids.add(item.getmTaskId());
				}
			}
		}
		// An empty selection starts no task.
		if (taskids.size() > 0) {
			new CheckedDeleteTask().execute(taskids);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.NONE, MENU_DELETE_ALL_DONE, Menu.NONE,
				R.string.taskmgr_delete_all_done);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_ALL_DONE:
			deleteAllDoneItems();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Collects the ids of every row in the done state and deletes them in the background; no toast
	 * is shown here.
	 */
	private void deleteAllDoneItems() {
		List<Long> taskids = new ArrayList<Long>();
		int count = getListAdapter().getCount();
		for (int i = 0; i < count; i++) {
			Object obj = getListAdapter().getItem(i);
			if (obj != null) {
				BaiduPCSFileTransferTask item = (BaiduPCSFileTransferTask) obj;
				// 110: transfer finished
				if (item.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_DONE) {
					taskids.add(item.getmTaskId());

				}
			}
		}
		if (taskids.size() > 0) {
			new CheckedDeleteTask().execute(taskids);
		}
	}

	

	/**
	 * Swaps between the list and the empty text by item count, skipping the change when the wanted
	 * view is already shown. It needs the views from onCreateView.
	 */
	private void updateBackground() {
		int count = getListAdapter().getCount();
		if (count > 0 && !mListView.isShown()) {
			mEmptyView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else if (count == 0 && !mEmptyView.isShown()) {
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);

		}

	}
	/**
	 * Builds the modal selection bar with a title, a live checked count and a select-all button,
	 * and routes the delete item to delete_checked_tasks.
	 */
	private class ModeCallback implements AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			View customView = getActivity().getLayoutInflater().inflate(
					R.layout.actionmode_customview, null);
			titleView = (TextView) customView
					.findViewById(R.id.action_bar_title);
			titleView.setText(getActivity().getApplicationContext()
					.getResources()
					.getString(R.string.title_multi_selection));
			subTitleView = (TextView) customView
					.findViewById(R.id.action_bar_subtitle);
			selectAllButton = (ImageButton) customView
					.findViewById(R.id.ImageButton_SelectAll);
			selectAllButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggle_all();					
				}
			});
			mode.setCustomView(customView);
			mode.getMenuInflater().inflate(R.menu.task_mgr_list_select_menu,
					menu);
			mode.setTitle(R.string.task_mgr_select_items);
			mActionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.delete:
				delete_checked_tasks();
				break;
			}
			// Checked positions must be read before this call, because ending the action mode
			// clears the list's choices.
			mode.finish();
			return true;

		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = mode;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// Updates the subtitle with the running count of checked rows.
			int checkedCount = getListView().getCheckedItemCount();
			subTitleView.setText("" + checkedCount);
		}

	}

	/**
	 * Receives one List<Long> of ids. Removals run off the UI thread, and onPostExecute refreshes
	 * the upload data set and list after all of them.
	 */
	private class CheckedDeleteTask extends AsyncTask<Object, Void, Long> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Long doInBackground(Object... args) {
			List<Long> taskids = (List<Long>) args[0];
			Log.e("CDS", "call checkedDeleteTask.doInBackground, size = "
					+ taskids.size());
			for (int j = 0; j < taskids.size(); j++) {
				Controller.instance().removeBaiduFileTask(taskids.get(j));
			}
			return 0L;
		}

		@Override
		protected void onPostExecute(Long resutl) {
			Controller.instance().updateUploadDataSet();
			Controller.instance().refreshUploadList();
		}
	}
}
