/*
 * Shows download rows from a database cursor, taking the file name, status description, and
 * current and total progress from named columns. Column indexes are resolved once in the
 * constructor. CursorAdapter then calls newView to inflate a row and bindView to fill it from the
 * cursor row it has moved to. Status text passes through the Controller singleton before it is
 * displayed.
 */
package com.zalmevik.cloud.controller;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmevik.cloud.R;

public class FileDownloadAdapter extends CursorAdapter {

	private final int mFileNameColumnId;
	private final int mProgressBarCurId;
	private final int mProgressBarTotalId;
	private final int mStatusId;
	private Cursor mCursor;
	public FileDownloadAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		mCursor = cursor;
		// getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so a cursor
		// without these columns is rejected at construction.
		mFileNameColumnId = cursor.getColumnIndexOrThrow(
				"file_name");
		mProgressBarCurId = cursor.getColumnIndexOrThrow(
				"download_progress_cur");
		mProgressBarTotalId = cursor.getColumnIndexOrThrow(
				"download_progress_sum");
		mStatusId = cursor.getColumnIndexOrThrow(
				"description");
	}
	public View newView(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.file_download_list_item,
				parent, false);
		return view;
	}

	/**
	 * Reads the current row of mCursor; position is not used to move it, so the cursor must
	 * already be on the row to show.
	 */
	public void bindView(View convertView, int position) {
		String fileName = mCursor.getString(mFileNameColumnId);
		String status = mCursor.getString(mStatusId);
		String barcur = mCursor.getString(mProgressBarCurId);
		String bartotal = mCursor.getString(mProgressBarTotalId);
		int progresscur;
		// A null column counts as 0; a non-numeric value makes parseInt throw
		// NumberFormatException.
		if(barcur == null)
			barcur = "0";
		progresscur = Integer.parseInt(barcur);
		
		int progresstotal;
		if(bartotal == null)
			bartotal = "0";
		progresstotal = Integer.parseInt(bartotal);
		
		setTextForView(convertView, R.id.title, fileName);
		setTextForView(convertView, R.id.info, Controller.instance().getHttpTransferStatusInfo(status));
		ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.progressbar);
		bar.setMax(progresstotal);
		bar.setProgress(progresscur);
		
		String percentStr = "0%";
		
		// Both values must be positive: 300 of 1200 gives 25%, and a zero total stays at 0%.
		if(progresscur > 0 && progresstotal > 0)
			percentStr = (int)((float)progresscur/(float)progresstotal*100) + "%";
		setTextForView(convertView, R.id.percentage, percentStr);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// CursorAdapter passes its cursor already moved to this row; the reads above use mCursor,
		// the cursor given at construction.
		bindView(view, cursor.getPosition());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return newView(context, parent);
	}
	/**
	 * Looks the TextView up on every call; an id absent from the row gives null and fails at
	 * setText.
	 */
	private void setTextForView(View parent, int textViewId, String text) {
		TextView view = (TextView) parent.findViewById(textViewId);
		view.setText(text);
	}
	
}
