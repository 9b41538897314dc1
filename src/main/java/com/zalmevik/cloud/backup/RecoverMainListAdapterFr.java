/*
 * Backs the recover list with the subdirectory names of the backup root, sorted in reverse string
 * order. Each row has a checkbox that is visible only in batch delete mode. sortImpl must be
 * called to load or reload the names, and the list stays empty until then. Mode switches change
 * both mMode and the owning fragment's ListView choice mode. Deletions go through
 * BackupFilesManager and are followed by a rescan, and every path handed out is the root path
 * joined with a folder name.
 */
package com.zalmevik.cloud.backup;

import android.app.ListFragment;
import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Adapter over the subfolder names of the backup root, sorted by DescendingComparator. Row ids are
 * positions.
 */
public class RecoverMainListAdapterFr  extends  BaseAdapter{
	

	/**
	 * MULTI_FLAG_MULTI_DELETE and PICKER_DELETE_MODE share the value 1, so getView's check against
	 * the former also matches the picker mode tested in handleBackKeyAction.
	 */
	public static final int PICKER_DELETE_MODE =1;
	public static final int DEFAULT_MODE =0;
	public static final int MULTI_FLAG_MULTI_DELETE =1;
	public static final int MULTI_FLAG_DEFAULT =0;
	private Context mContext;
	private ListFragment mListFragment;

	private static final String TAG = "RecoverMainListAdapterFr";
	
	private int mMode;
	private LayoutInflater mInflater;
	/**
	 * This shared BackupFilesManager instance performs the directory deletions.
	 */
	BackupFilesManager mFSManager =BackupFilesManager.getInstance();

    private File mCurrentDir;

	/**
	 * The list is null until the first sortImpl call; getCount, getItem and getCurrentPath treat
	 * null as an empty list.
	 */
	private ArrayList<String> mFileNameList;
	
	

	// Provides a small optimization on the View items that are clicked
	public static class ViewHolder {				
		TextView filename;  	   
		CheckedTextView check;					
	}

	//constructor for all
	public RecoverMainListAdapterFr(Context context, RecoverFragment recoverFragment) {
		Log.d(TAG,"RecoverListAdapter ");
	
		mContext = context;
		mListFragment = recoverFragment;
		mInflater = LayoutInflater.from(mContext);
		mMode =DEFAULT_MODE;
		
		// The root is created if it is missing, so the first scan finds an existing directory.
		mCurrentDir =new File(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR);
		
		if(!mCurrentDir.exists()){
			Log.e(TAG,"backup dir isn't exist: "+mCurrentDir.getName());	
			mCurrentDir.mkdirs();
		}
	} 
	
	public int sortImpl(){
		
		// A missing root yields an empty list and sets mCurrentDir to null.
		if (mCurrentDir == null || !mCurrentDir.exists()) {
          Log.d(TAG, "FileListAdapter: dir is null ");
         mFileNameList = new ArrayList<String>();
         
         
         mCurrentDir=null;
      } else {
          // list() returns null on an I/O error, and getSortedFileNameArray then returns an empty
          // list.
          String[] mFileNameArray = mCurrentDir.list();
          Log.d(TAG, "FileListAdapter:mFileNameArray: "+(mFileNameArray == null ? "null" : mFileNameArray.length));
          mFileNameList=getSortedFileNameArray(mCurrentDir, mFileNameArray);
      }
		
		notifyDataSetChanged();
		// RecoverFragment uses this count to warn when there are more than 20 folders.
		return mFileNameList.size();
	}
	
	public void setShowMode(int mode) {
		Log.d(TAG,"setShowMode ");
		mMode = mode;
	}
	
	public int getShowMode() {
		return mMode;
	}

	/**
	 * Returns true only for back in PICKER_DELETE_MODE, after switching to default mode; otherwise
	 * it returns false so the key keeps its normal effect.
	 */
	public boolean handleBackKeyAction(int keyCode, KeyEvent event) {
		boolean retval =true ;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: 
			if (mMode == PICKER_DELETE_MODE) {
				setModeNormal();
			} else {
				// not consumed in default mode
				retval =false;
			}
			break;
		default:
			retval =false;
			break;	  		
		}
		return  retval;
	   }
	
	void setModeNormal(){
			mMode = DEFAULT_MODE;
					
			// Clearing choices before setting CHOICE_MODE_NONE drops stale checks, and
			// notifyDataSetChanged redraws the rows so their checkboxes hide.
			mListFragment.getListView().clearChoices();
			mListFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		    notifyDataSetChanged();	
	}
	
	@Override
	public int getCount() {
		return (mFileNameList != null) ? mFileNameList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mFileNameList != null) ?  mFileNameList.get(position) : null;
	}
	
	public String getCurrentPath(int position) {
		// Builds root + "/" + name, so root R and folder b give R/b, the same form used for
		// deletion in operateMultiDelete.
		return (mFileNameList != null) ? 
				mCurrentDir.toString()+"/"+mFileNameList.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {		
		// Ids are plain positions, so they shift after any rescan.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder holder;
		Log.d(TAG,"getView mode is "+mMode);
		if (!(mContext instanceof MainBackUpActivityFR)) {
			Utility.e(TAG, "instance error");	
		}

		 if (mCurrentDir != null) {
			 // A file to display
	            // Reuse an old view if we can, otherwise create a new one.
	            if (convertView == null) {
	        	    // New rows keep their TextView and CheckedTextView in a ViewHolder tag so
	        	    // recycled rows skip findViewById.
	        	    convertView = mInflater.inflate(R.layout.list_item, null);

					holder =  new ViewHolder();
					holder.filename = (TextView) convertView.findViewById(R.id.file_name);
					holder.check = (CheckedTextView) convertView.findViewById(R.id.check);
					convertView.setTag(holder);

	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }

	            String fname = mFileNameList.get(position);	            
	            holder.filename.setText(fname);
	            // if edit mode - show select check box; if not - hide
	            if (mMode == MULTI_FLAG_MULTI_DELETE) {
	                holder.check.setVisibility(View.VISIBLE);
					// The checkbox mirrors the ListView's own checked state for this position,
					// which is what deleteItem later reads.
					holder.check.setChecked(mListFragment.getListView().isItemChecked(position));
					  	                
	            } else {
	                holder.check.setVisibility(View.GONE);
	            }
	            view = convertView;
			 
		 }
		return view;
	}
	
	public static class DescendingComparator implements Comparator<String> {

		@Override
		public int compare(String str1, String str2) {
			// Swapping the arguments reverses natural order, so "beta" sorts before "alpha".
			return str2.compareTo(str1);
		}
	};

	private static final DescendingComparator mDescOrder = new DescendingComparator();
	
	private ArrayList<String> getSortedFileNameArray(File fDir, String[] filenames) {
		ArrayList<String> fileFolderArray = new ArrayList<String>();

		File tmp;

		if (filenames != null) {				          		 
			for (String sFilename : filenames) {
				tmp = new File(fDir+"/"+sFilename);
				// Plain files are logged and skipped; only directories become rows.
				if(!tmp.isDirectory()){
					Log.e(TAG,fDir+"/"+sFilename+" isn't a directory.");
					if(sFilename.equals("TBD")){
					}
				}else{
									
					Log.d(TAG,"add to filelist "+ sFilename+ " addable = "+(!sFilename.equals("path")));
					fileFolderArray.add(sFilename);
				}				         
			}
			try { 
				// A sort failure is printed and the unsorted list is kept.
				Collections.sort(fileFolderArray, mDescOrder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	 
		return fileFolderArray;
	}
	
	

	
	
	/**
	 * Rows are redrawn with checkboxes, and the ListView switches to multiple choice with no prior
	 * checks, so clicks now record checked positions.
	 */
	void setListDeleteMode(ListFragment listFragment) {
		Log.d(TAG,"setListDeleteMode ");
		mMode = MULTI_FLAG_MULTI_DELETE;
		notifyDataSetChanged();
		mListFragment.getListView().clearChoices();
		listFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	void operateMultiDelete(SparseBooleanArray array){
		Log.d(TAG,"operateMultiDelete start");
		int size = array.size();
		int position;
		String filename;

		for (int i = 0; i < size; i++) {
			boolean checked = array.valueAt(i);
			if (checked) {
				// The sparse array's keys are list positions, mapped to names through the current
				// list before it is rescanned.
				position = array.keyAt(i);				
				filename = (String) getItem(position);
				if (filename != null) {
					Utility.d(TAG, "operateMultiDelete filename: "+ filename);
					mFSManager.deleteDir(mCurrentDir+"/"+filename);
										
				}
			}
		}
		
		// Rescanning only after all deletions keeps positions valid throughout the loop.
		setModeNormal();
		//refresh view
		sortImpl();
	}

	public void onListItemClick(ListView l, View v, int position, long id) {

		
		// Only the visible checkbox is flipped here; the ListView updates its own checked set for
		// the same click.
		ViewHolder holder = (ViewHolder) v.getTag();
		if (mMode == MULTI_FLAG_MULTI_DELETE) {
			holder.check.setChecked(!holder.check.isChecked());
		} 
	
	}
	
	/**
	 * Takes a full path, such as one from getCurrentPath, and rescans afterwards.
	 */
	public void deleteItem(String path){
		Utility.d(TAG, "delete  "+path);
		
		mFSManager.deleteDir(path);
		sortImpl();
		
	}

}
