/*
 * Keeps the sorted entry names of one folder and turns each into a row with a name and an icon.
 * sortImpl is the only way data comes in: it reads the folder, sorts the names and notifies the
 * list. getView later rebuilds each entry's File from the stored folder, then picks the folder
 * icon or an icon chosen from the name. mDir and mNames are replaced together on every call.
 */
package com.zalmevik.cloud.space.local;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The entries of one local folder for the phone-storage, TF-card and notes browsers: folders
 * first, then files, each by name ignoring case. An item is the entry's plain name.
 */
public class FileListAdapter extends BaseAdapter {

    /**
     * Keeps a row's views in the row's tag, so a recycled row needs no findViewById.
     */
    static class ViewHolder {
        TextView filename;
        ImageView icon;
    }

    private final LayoutInflater mInflater;
    private final ArrayList<String> mNames = new ArrayList<String>();
    /**
     * The folder listed last. The comparator and getView resolve names against it.
     */
    private File mDir;

    public FileListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Lists dir again (nothing when it is null or unreadable) and redraws; true when it is empty.
     * No caller passes a file type, so none is filtered.
     */
    public boolean sortImpl(File dir, String fileType) {
        mDir = dir;
        // Cleared first, so a null or unreadable folder leaves an empty list instead of the
        // previous folder's entries.
        mNames.clear();
        String[] names = dir == null ? null : dir.list();
        if (names != null) {
            Collections.addAll(mNames, names);
            // Folders come before files, and within each group names sort ignoring case. For a,
            // B/, c and D/ the order is B/, D/, a, c.
            Collections.sort(mNames, new Comparator<String>() {
                public int compare(String a, String b) {
                    boolean folderA = new File(mDir, a).isDirectory();
                    if (folderA != new File(mDir, b).isDirectory()) {
                        return folderA ? -1 : 1;
                    }
                    return a.compareToIgnoreCase(b);
                }
            });
        }
        // The list is notified even when the folder could not be read, so it shows empty.
        notifyDataSetChanged();
        return mNames.isEmpty();
    }

    /** The row of the entry with this name, or -1. */
    public int getItemIndex(String fileName) {
        // The match is exact and case-sensitive, because ArrayList.indexOf uses equals.
        return mNames.indexOf(fileName);
    }

    @Override
    public int getCount() {
        return mNames.size();
    }

    @Override
    public Object getItem(int position) {
        return mNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the folder is listed again.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.local_file_item, parent, false);
            holder = new ViewHolder();
            holder.filename = (TextView) convertView.findViewById(R.id.file_name);
            holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String name = mNames.get(position);
        holder.filename.setText(name);
        // Each row asks the disk whether its entry is a folder. Any other entry gets an icon
        // chosen from its name.
        holder.icon.setImageResource(new File(mDir, name).isDirectory() ? R.drawable.icon_cloud_folder
                : Util.getIconResIdByFileName(name));
        return convertView;
    }
}
