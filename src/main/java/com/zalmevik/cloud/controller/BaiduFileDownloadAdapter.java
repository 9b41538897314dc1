/*
 * Binds a list of file transfer tasks to download rows, one row per task in list order. getView
 * inflates a row once and keeps its child views in a Cache stored as the row's tag. On each bind
 * it fills the name, progress and percentage, plus a status and button chosen from the task state.
 * The row button pauses a running task, or restarts a paused or failed one, through the Controller
 * singleton, then asks it to refresh the download list. The list is held by reference, so tasks
 * and states are read at bind and click time.
 */
package com.zalmevik.cloud.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.pcs.BaiduPCSFileTransferTask;
import com.zalmevik.cloud.R;

import java.util.List;

public class BaiduFileDownloadAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Shared with the caller; getCount and getItem read it afresh on every call.
	 */
	List<BaiduPCSFileTransferTask> mItems;

	public BaiduFileDownloadAdapter(Context context,
			List<BaiduPCSFileTransferTask> items) {
		mContext = context;
		mItems = items;
	}

	/**
	 * Inflates the same row layout as getView without attaching it to parent.
	 */
	public View newView(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.file_download_list_item,
				parent, false);
		return view;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside 0..size-1, and every position on an empty list, give null instead of
		// throwing.
		if (position >= 0 && position <= (mItems.size() - 1))
			return mItems.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * View holder: the lookups run once per inflated row and are reused when the list recycles
	 * that row.
	 */
	class Cache {
		TextView filename;
		TextView status;
		ProgressBar progressbar;
		TextView progress;
		Button button;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		Cache cache;
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.file_download_list_item, parent, false);
			cache = new Cache();
			cache.filename = (TextView)convertView.findViewById(R.id.title);
			cache.progressbar = (ProgressBar)convertView.findViewById(R.id.progressbar);
			cache.status = (TextView)convertView.findViewById(R.id.info);
			cache.progress = (TextView)convertView.findViewById(R.id.percentage);
			cache.button = (Button)convertView.findViewById(R.id.button);
			convertView.setTag(cache);
		}else{
			cache = (Cache)convertView.getTag();
		}
		// The listener is set again on every bind because a recycled row may have shown another
		// position. pos is the position this row shows now.
		cache.button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The task is fetched when the click happens, so the action follows its state at
				// that moment rather than at bind time.
				Object obj = getItem(pos);
				if(null != obj){
					BaiduPCSFileTransferTask task = (BaiduPCSFileTransferTask)obj;
					int state = task.getCurrentState();
					switch(state) {
					case BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION:
						Controller.instance().pauseBaiduFileTask(task.getmTaskId());
						break;
					case BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_PAUSE:
						Controller.instance().restartBaiduFileTask(task.getmTaskId());
						break;
					case BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_FAILED:
						Controller.instance().restartBaiduFileTask(task.getmTaskId());
						break;
					default:
						break;
					}
					// Runs after every state, including the ones the switch ignores.
					Controller.instance().refreshDownloadList();
				}
			}
			
		});
		//Get the item to bind it to the view
		Object obj = getItem(pos);
		// A position outside the list returns no row.
		if (obj == null) {
			return null;
		}
		BaiduPCSFileTransferTask task = (BaiduPCSFileTransferTask) obj;
		cache.filename.setText(task.getFileName());
		cache.progressbar.setMax(100);
		// Scaled to 0..100 to match the max above: offset 512 of size 2048 gives 51200 / 2048 =
		// 25, and size 0 gives 0 instead of dividing by zero.
		cache.progressbar.setProgress(task.getmSize() > 0 ? (int)(task.getmOffset() * 100 / task.getmSize()) : 0);
		//do the percentage	
		String percentStr = "0%";			
		// Float division, then truncated by the int cast: offset 1 of size 3 gives 33.33, shown as
		// 33%.
		if(task.getmSize() > 0 && task.getmOffset() > 0)
			percentStr = (int)((float)task.getmOffset()/(float)task.getmSize()*100) + "%";
		cache.progress.setText(percentStr);
		int state = task.getCurrentState();
		switch (state) {
			case BaiduPCSFileTransferTask.STATE_TASK_PENDING:
				cache.status.setText(mContext.getString(R.string.task_status_pending));
				cache.button.setVisibility(View.INVISIBLE);
				break;
			case BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION:
				cache.status.setText(mContext.getString(R.string.task_status_running));
				cache.button.setVisibility(View.VISIBLE);
				cache.button.setBackgroundResource(R.drawable.taskmgr_pause_src);
				break;
			case BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_PAUSE:
				cache.status.setText(mContext.getString(R.string.task_status_paused));
				cache.button.setVisibility(View.VISIBLE);
				cache.button.setBackgroundResource(R.drawable.taskmgr_run_src);
				break;
			case BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_FAILED:
				cache.status.setText(mContext.getString(R.string.task_status_failed));
				cache.button.setVisibility(View.VISIBLE);
				cache.button.setBackgroundResource(R.drawable.taskmgr_run_src);
				break;
			// Forces a full bar and 100% whatever offset and size say.
			case BaiduPCSFileTransferTask.STATE_TASK_DONE:
				cache.status.setText(mContext.getString(R.string.task_status_done));
				cache.progressbar.setProgress(100);
				cache.progress.setText("100%");
				cache.button.setVisibility(View.INVISIBLE);
				break;
			// Other states set nothing, so the status text and button keep what the recycled row
			// last showed.
			default:
				break;
		}
		return convertView;
	}
}
