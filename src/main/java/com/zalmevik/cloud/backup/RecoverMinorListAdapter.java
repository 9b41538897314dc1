/*
 * Adapter over the backup files of one directory. sortImpl lists the directory, keeps only the
 * names of known backup kinds, sorts them and refreshes the view. getView turns each name into a
 * label and an icon by matching substrings, and takes the check marks from the host ListView's
 * checked positions. restoreOption turns the checked rows into full paths for the host activity.
 * needSyncDir and syncDir look for a "TBD" marker file and hand the sync to BackupFilesManager.
 * The context must be a ListActivity, and multi-restore needs a RecoverMinorListActivity.
 */
package com.zalmevik.cloud.backup;

import android.app.ListActivity;
import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecoverMinorListAdapter extends BaseAdapter {
    private static final String TAG = "RecoverMinorListAdapter";

    /**
     * Holds a row's views as its tag, so getView and onListItemClick reach them without
     * findViewById.
     */
    public static class ViewHolder {
        TextView filename;
        CheckedTextView check;
        public ImageView image;
    }

    private LayoutInflater mInflater;
    /**
     * sortImpl sets this to null when the directory is missing, and getView then returns null.
     */
    private File mCurrentDir;
    public static final int DEFAULT_MODE = 0;
    public static final int PICKER_DELETE_MODE = 1;
    private int mMode = PICKER_DELETE_MODE;
    public static final int MULTI_FLAG_DEFAULT = 0;
    public static final int MULTI_FLAG_MULTI_DELETE = 1;
    /**
     * Null until the first sortImpl, and getCount is 0 until then.
     */
    private ArrayList<String> mFileNameList;
    private ListActivity mListActivity;
    private Context mContext;
    
    public RecoverMinorListAdapter(Context context, String dirname) {
        Log.d(TAG, "RecoverMinorListAdapter ");
        mContext = context;
        // The cast throws if the context is not a ListActivity.
        mListActivity = (ListActivity) context;
        mInflater = LayoutInflater.from(mContext);
        
        mMode = PICKER_DELETE_MODE;
        mCurrentDir = new File(dirname);
        Log.d(TAG, mCurrentDir.toString());
        // A missing directory is only logged here; sortImpl then yields an empty list.
        if (!mCurrentDir.isDirectory()) {
            Utility.e(TAG, "Error: no dir " + mCurrentDir);
        }
    }
    
    /**
     * Returns true when no listable file remains, e.g. names "sms1", "contact1" and "DIRID_1" give
     * the list ["contact1", "sms1"] and false.
     */
    public boolean sortImpl(){
        // get specific folder or file
         if (mCurrentDir != null && mCurrentDir.exists()) {
             // list() may return null, and getSortedFileNameArray then returns an empty list.
             String mFileNameArray[] = mCurrentDir.list();

             Log.d(TAG, "FileListAdapter:mFileNameArray: " + (mFileNameArray == null ? "null" : mFileNameArray.length));
             mFileNameList = getSortedFileNameArray(mCurrentDir, mFileNameArray);

         } else {
             Log.d(TAG, "FileListAdapter: dir is null ");
             mFileNameList = new ArrayList<String>();
             mCurrentDir = null;
         }
         // Tells the ListView to redraw with the new list.
         notifyDataSetChanged();
    	 return mFileNameList.isEmpty();
    }

    public void setShowMode(int mode) {
        Log.d(TAG, "setShowMode ");
        mMode = mode;
    }

    public int getShowMode() {
        return mMode;
    }

    /**
     * In picker mode back clears all checks and is reported as handled with true.
     */
    public boolean handleBackKeyAction(int keyCode, KeyEvent event) {
        
    	boolean result = true;
        Utility.d(TAG, "handleBackKeyAction " + keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mMode == PICKER_DELETE_MODE) {
                mListActivity.getListView().clearChoices();
                notifyDataSetChanged();
                break;
            } 
            // not in picker mode: falls through and reports the key as unhandled
        default:
        	result = false;
            break;
        }
        return result;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mFileNameList != null) {
            count = mFileNameList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return (mFileNameList != null) ? mFileNameList.get(position)
                : null;
    }
    
    /**
     * Joins the directory and the name, e.g. "/a/b" and "sms1" give "/a/b/sms1".
     */
    public String getCurrentPath(int position) {
        return (mFileNameList != null) ? 
                (new StringBuilder(mCurrentDir.toString()).append("/").append(mFileNameList.get(position)).toString())
                : null;
    }
    @Override
    public long getItemId(int position) {
        // Row ids are just positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView mode is " + mMode);
        String filename;

        if (!(mContext instanceof RecoverMinorListActivity)) {
            Utility.e(TAG, "instance is error");
        }
        // A missing directory gives no row view.
        if (mCurrentDir == null) {
            return null;
        }
        RecoverMinorListAdapter.ViewHolder holder;
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item, null);
            holder = new RecoverMinorListAdapter.ViewHolder();
            holder.filename = (TextView) convertView.findViewById(R.id.file_name);
            holder.check = (CheckedTextView) convertView.findViewById(R.id.check);
            holder.image = (ImageView) convertView.findViewById(R.id.backup_icon);
            convertView.setTag(holder);
        } else {
            holder = (RecoverMinorListAdapter.ViewHolder) convertView.getTag();
        }

        // A one-element array lets filenameDisplay return the icon id alongside the label.
        int[] iconId = new int[1];
        filename = filenameDisplay(mFileNameList.get(position), iconId);
        if(filename == null){
            Utility.e(TAG, "have wrong file in list");
            return null;
        }

        Utility.d(TAG, "icon id: " + iconId[0]);
        holder.filename.setText(filename);
        
        // The icon is set, and the checkbox shown, only in picker mode; default mode hides the
        // checkbox.
        if(mMode == PICKER_DELETE_MODE){
            holder.image.setBackgroundResource(iconId[0]);
            holder.check.setVisibility(View.VISIBLE);
            // Check state comes from the ListView and not the recycled view, so a reused row shows
            // its own position's state.
            holder.check.setChecked(mListActivity.getListView().isItemChecked(position));
        }else{
            holder.check.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * A "/" is prefixed so each key matches at the start of the name or after a slash; the first
     * match wins, so "contact_sms" is shown as contacts.
     */
    private String filenameDisplay(String name, int[] iconId){
        String filename = null;
        name = "/" + name;
        if(name.contains("/contact")){
            iconId[0] = R.drawable.ic_contact;
            filename = mContext.getString(R.string.backup_contact);
        }else if(name.contains("/sms")){
            iconId[0] = R.drawable.ic_message;
            filename = mContext.getString(R.string.backup_sms);
        }else if(name.contains("/calendar")){
            iconId[0] = R.drawable.ic_contact;
            filename = mContext.getString(R.string.backup_calendar);
        }else if(name.contains("/bookmark")){
            iconId[0] = R.drawable.ic_bookmark;
            filename = mContext.getString(R.string.backup_bookmark);
        }else if(name.contains("/callhistory")){
            iconId[0] = R.drawable.ic_calllog;
            filename = mContext.getString(R.string.backup_callhistory);
        }else{
            Log.e(TAG, "string invalid " + name);
            return null;
        }

        return filename;
    }
    
    /**
     * String.compareTo orders by UTF-16 code, so upper case sorts before lower case: "Z" before
     * "a".
     */
    private static final AscendingComparator mAscOrder = new AscendingComparator();

    public static class AscendingComparator implements Comparator<String> {
        public int compare(String str1, String str2) {
            return str1.compareTo(str2);
        }
    }

    private ArrayList<String> getSortedFileNameArray(File currentDir, String[] filelist) {
        ArrayList<String> fileFolderArray = new ArrayList<String>();
        if (filelist != null) {

            for (String s : filelist) {
            
                // Subdirectories, names containing "DIRID" or "FILID", any name containing
                // "TBD" and names of no backup kind are left out. Only the rest are listed.
                File tmp = new File(currentDir + "/" + s);
                if (tmp.isDirectory()) {
                    Log.e(TAG, currentDir + "/" + s + " is a directory.");
                    continue;
                } else if (s.contains("DIRID") || s.contains("FILID")) {
                    continue;
                } else if (s.contains("TBD")) {
                    Utility.e(TAG, "find TBD");
                } else if (filenameDisplay(s, new int[1]) == null) {
                    // A name of no backup kind has no row to show.
                    continue;
                } else {
                    Log.d(TAG, "add to filelist " + s + " addable = " + !s.equals("path"));
                    fileFolderArray.add(s);
                }

            }
            try {
                Collections.sort(fileFolderArray, mAscOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileFolderArray;
    }
 
    /**
     * Shows a toast when no position is recorded; otherwise starts the multi-restore.
     */
    void restoreOption(){
    	Log.d(TAG, "onOptionsItemSelected MENU_MULTISEL_OK!!" + mListActivity.getListView().getChoiceMode());
        SparseBooleanArray array = mListActivity.getListView().getCheckedItemPositions();
        if (array == null) {
	        Log.d(TAG, "array is null");
        }
        else if (array.size() == 0) {
	        Log.d(TAG, "onOptionsItemSelected MENU_MULTISEL_OK  NO item(s) checked!");
	        Toast.makeText(mListActivity, R.string.stop_no_item_selected, 2).show();
	    }else {
	        operateMultiRestore ();
	    } 
    }
    
    private void operateMultiRestore () {        
        Log.d(TAG, "operateMultiRestore start");
        
        // The array can hold positions that were unchecked again with value false, so only true
        // entries are taken.
        SparseBooleanArray array = mListActivity.getListView().getCheckedItemPositions();
        int count = 0;
        int size = array.size();
        // There is one slot per entry, and only the first count slots are filled.
        String filenames[] = new String[size];
        for (int i = 0; i < size; ++i) {
            boolean v = array.valueAt(i);
            if (v) {
                int position = array.keyAt(i);
                String filename = (String)getItem(position);
                if(filename != null){
                    File file = new File(mCurrentDir + "/" + filename);
                    Log.d(TAG, "operateMultiRestore filename: " + file);
                    filenames[count++] = file.toString();
                }
            }
        }
        
        // If every entry was false, nothing is restored and the same toast is shown.
        if (count > 0){
            ((RecoverMinorListActivity)mListActivity).restoreFile(filenames);
        }
        else
            Toast.makeText(mListActivity, R.string.stop_no_item_selected, 2).show();
        
        Utility.d(TAG, "operateMultiRestore end ");
    }
    
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The tag is the ViewHolder set in getView.
    	RecoverMinorListAdapter.ViewHolder holder =(RecoverMinorListAdapter.ViewHolder)v.getTag();
    	if (mMode == PICKER_DELETE_MODE) 
    	{
    		// Flips the row's box at once; getView reads the ListView's own checked state on the
    		// next redraw.
    		holder.check.setChecked(!(holder.check.isChecked()));
    	}

    }
    
    /**
     * Besides reporting, it loads the list when no sync is needed, so the caller needs no separate
     * sortImpl.
     */
    public boolean needSyncDir(){
        Utility.d(TAG,"needSyncDir");
        if (mCurrentDir != null && mCurrentDir.exists()){
            File file = new File(mCurrentDir+"/TBD");
            if (file.exists()){
                Utility.d(TAG,"mCurrentDir need sync " + mCurrentDir);
                return true;
            }
        }
        sortImpl();
        return false;
    }
    
    /**
     * Returns true when no "TBD" file exists, and otherwise the result of
     * BackupFilesManager.syncDir; the caller runs this on a worker thread because it blocks.
     */
    public boolean syncDir(CloudNotify cn){
        Utility.d(TAG,"syncDir");
        boolean result = true;
        if (mCurrentDir != null && mCurrentDir.exists()){
            File file = new File(mCurrentDir+"/TBD");
            if (file.exists()){
                Utility.d(TAG,"mCurrentDir need sync " + mCurrentDir);
                result = BackupFilesManager.getInstance().syncDir(mCurrentDir,true,cn);
            }
        }
        return result;
    }

    /**
     * Passed straight to BackupFilesManager; the sync's outcome still comes back through the
     * CloudNotify codes.
     */
    public void syncCancel(){
        Utility.d(TAG,"syncCancel");
        BackupFilesManager.getInstance().syncCancel();
    }    
}
