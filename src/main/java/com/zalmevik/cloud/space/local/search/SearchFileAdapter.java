/*
 * Shows each found file as a row with an icon, its name and its parent folder. The kind given at
 * construction sets the icon rule. The adapter keeps no copy of the results: getCount and getItem
 * read mSearchFileMap on every call, so a replaced list shows from the next redraw.
 */
package com.zalmevik.cloud.space.local.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.Util;

import java.io.File;

/**
 * Rows of the files found for a category ("apk" or "doc"): icon, name and folder. The activity
 * replaces mSearchFileMap and notifies as results come in.
 */
public class SearchFileAdapter extends BaseAdapter {

    public SearchFileMap mSearchFileMap = new SearchFileMap();
    private final LayoutInflater mInflater;
    private final boolean mApk;

    public SearchFileAdapter(Context context, int listId, AbsListView list, String kind) {
        mInflater = LayoutInflater.from(context);
        // The kind is compared exactly, so only the lower-case "apk" gives every row the app icon.
        mApk = "apk".equals(kind);
    }

    @Override
    public int getCount() {
        return mSearchFileMap.size();
    }

    @Override
    public File getItem(int position) {
        return mSearchFileMap.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. All three views are set again below, so nothing from
        // its old file stays.
        View row = convertView != null ? convertView
                : mInflater.inflate(R.layout.local_application_info_adapter, parent, false);
        File file = getItem(position);
        ((ImageView) row.findViewById(R.id.application_info_icon_img)).setImageResource(
                mApk ? R.drawable.icon_app : Util.getIconResIdByFileName(file.getName()));
        ((TextView) row.findViewById(R.id.application_info_name_txt)).setText(file.getName());
        ((TextView) row.findViewById(R.id.application_info_path_txt)).setText(file.getParent());
        return row;
    }
}
