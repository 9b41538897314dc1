/*
 * Adapts two parallel lists, views and their titles, both indexed by page position, to a pager.
 */
package com.zalmevik.cloud;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages a fixed list of views, one title each.
 */
public class MyPagerAdapter extends PagerAdapter {
    /**
     * Kept as given, not copied; changing them needs notifyDataSetChanged on this adapter.
     */
    private final ArrayList<View> mPages;
    private final ArrayList<String> mTitles;

    public MyPagerAdapter(ArrayList<View> pages, ArrayList<String> titles) {
        mPages = pages;
        mTitles = titles;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is the whole check.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mPages.get(position));
        return mPages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes by position, so the view at that position must still be the one that was added.
        container.removeView(mPages.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must be at least as long as pages, or this throws for the extra positions.
        return mTitles.get(position);
    }
}
