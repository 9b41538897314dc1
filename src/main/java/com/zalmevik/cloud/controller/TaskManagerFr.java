/*
 * A tabbed activity whose two tabs each own a lazily created list fragment through an inner
 * TabListener. Both tabs are added unselected, then one is selected from the intent extra, so only
 * the requested page's fragment is created at start. Switching tabs detaches the old fragment and
 * reattaches the cached one, keeping its state rather than creating it again.
 */
package com.zalmevik.cloud.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.zalmevik.cloud.R;

/**
 * The task manager: the upload and the download task lists as two tabs. The int extra
 * "targetTaskPage" (TASK_TYPE_UPLOAD or TASK_TYPE_DOWNLOAD) picks the tab shown first.
 */
public class TaskManagerFr extends Activity {
	/** Controller.deleteAllDoneTasks takes 0 as the upload page and any other value as downloads. */
	public static final int TASK_TYPE_UPLOAD = 0;
	public static final int TASK_TYPE_DOWNLOAD = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(), R.drawable.cloud_for_title_bg)));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Passing false prevents automatic selection of the first tab added, so the first fragment
		// created is the requested one.
		actionBar.addTab(actionBar.newTab().setText(R.string.task_upload)
				.setTabListener(new TabListener(FileUploadListFragment.class)), false);
		actionBar.addTab(actionBar.newTab().setText(R.string.task_download)
				.setTabListener(new TabListener(FileDownloadListFragment.class)), false);
		int page = getIntent().getIntExtra("targetTaskPage", TASK_TYPE_UPLOAD);
		// Any extra value other than TASK_TYPE_UPLOAD, such as 1 or 5, opens the download tab.
		actionBar.selectTab(actionBar.getTabAt(page == TASK_TYPE_UPLOAD ? 0 : 1));
	}

	/** Shows one list fragment while its tab is selected; the fragment adds its own menu items. */
	private class TabListener implements ActionBar.TabListener {
		private final Class<? extends Fragment> mClass;
		private Fragment mFragment;

		TabListener(Class<? extends Fragment> cls) {
			mClass = cls;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The first selection instantiates the fragment by class name and adds it. Later
			// selections only reattach the same instance.
			if (mFragment == null) {
				mFragment = Fragment.instantiate(TaskManagerFr.this, mClass.getName());
				mFragment.setHasOptionsMenu(true);
				ft.add(android.R.id.content, mFragment);
			} else {
				ft.attach(mFragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				// The null check covers an unselect that arrives before this tab was ever
				// selected.
				ft.detach(mFragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
