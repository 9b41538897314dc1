/*
 * Turns the action bar into two tabs, the cloud space and the local space. Each page is a
 * fragment, created the first time its tab is selected. Each tab's listener owns its page's
 * fragment. It adds the fragment to the content area once, then only attaches and detaches it, so
 * a page keeps the same fragment as the user switches tabs.
 */
package com.zalmevik.cloud.space;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.zalmevik.cloud.R;

/**
 * The space screen, opened from the main screen: one tab a page, each page a framework fragment.
 * The first tab, the cloud categories, is shown on opening.
 */
public class HisenseCloudSpaceFr extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setBackgroundDrawable(new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(), R.drawable.cloud_for_title_bg)));
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The first tab added is selected at once, which creates and shows the cloud page.
		addPage(R.string.space_cloud, CloudSpaceFragment.class);
		addPage(R.string.local_space, LocalSpaceFragment.class);
	}

	/**
	 * title is a string resource. page needs a public no-argument constructor, because
	 * Fragment.instantiate builds it by reflection.
	 */
	private void addPage(int title, final Class<? extends Fragment> page) {
		ActionBar actionBar = getActionBar();
		actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
			private Fragment mFragment;

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// On the first selection the fragment is created and added to the activity's
				// content view. Later selections attach that same instance again.
				if (mFragment == null) {
					mFragment = Fragment.instantiate(HisenseCloudSpaceFr.this, page.getName());
					ft.add(android.R.id.content, mFragment);
				} else {
					ft.attach(mFragment);
				}
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Detaching keeps the fragment in the manager but removes its view, so
				// onTabSelected can attach it again later.
				ft.detach(mFragment);
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}
}
