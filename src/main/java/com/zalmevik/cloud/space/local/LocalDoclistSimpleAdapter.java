package com.zalmevik.cloud.space.local;

import android.app.ListActivity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The context must be a ListActivity, or the cast in the constructor throws ClassCastException.
 */
public class LocalDoclistSimpleAdapter extends SimpleAdapter {
    HashSet<String> mSelectedThreadIds = new HashSet<String>();
    /**
     * Static, so one set is shared by every instance. setSelectedPositionIds replaces it for all of
     * them, and the set passed in is stored as the same object.
     */
    static HashSet<String> mSelectedPositionIds = new HashSet<String>();

    public LocalDoclistSimpleAdapter(Context context,  List<? extends Map<String, ?>> applicationInfoListItem, int layout,
            String[] from, int[] to) {
        super(context, applicationInfoListItem, layout, from, to);
        LayoutInflater mInflater = LayoutInflater.from(context);
        ListView listView = ((ListActivity) context).getListView();
    }
    public void setSelectedThreadId(HashSet<String> mSelectedThreadIds) {

    }

    public void setSelectedPositionIds(HashSet<String> selectedPositionIds) {
        mSelectedPositionIds = selectedPositionIds;
    }

}
