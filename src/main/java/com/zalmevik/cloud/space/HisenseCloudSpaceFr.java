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
 * The space screen, opened from the main screen: its pages, CloudSpaceFragment and
 * LocalSpaceFragment, are action-bar tabs.
 */
public class HisenseCloudSpaceFr extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(), R.drawable.cloud_for_title_bg)));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.local_space)
				.setTabListener(new TabListener(LocalSpaceFragment.class)));
	}

	/** Shows one page while its tab is selected. */
	private class TabListener implements ActionBar.TabListener {
		private final Class<? extends Fragment> mClass;
		private Fragment mFragment;

		TabListener(Class<? extends Fragment> cls) {
			mClass = cls;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment == null) {
				mFragment = Fragment.instantiate(HisenseCloudSpaceFr.this, mClass.getName());
				ft.add(android.R.id.content, mFragment);
			} else {
				ft.attach(mFragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				ft.detach(mFragment);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
