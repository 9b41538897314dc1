/*
 * Binds rows of an upload cursor to list items showing a file name, a status text, a progress bar
 * and a percentage. The constructor resolves the four column indexes once, so it throws if the
 * cursor lacks any of them. The CursorAdapter callbacks forward to the two-argument newView and
 * bindView helpers.
 */
package com.zalmevik.cloud.controller;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;

public class FileUploadAdapter extends CursorAdapter {
	private Cursor mCursor;
	private Context mContext;
	private final int mLocalPathColumnId;
	private final int mProgressBarCurId;
	private final int mProgressBarTotalId;
	private final int mStatusId;

	public FileUploadAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;
		mCursor = c;
		mLocalPathColumnId = c
				.getColumnIndexOrThrow("local_path");
		mProgressBarCurId = c
				.getColumnIndexOrThrow("upload_progress_cur");
		mProgressBarTotalId = c
				.getColumnIndexOrThrow("upload_progress_sum");
		mStatusId = c.getColumnIndexOrThrow("description");
	}

	public View newView(Context context, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.file_upload_list_item, parent,
				false);
		return view;
	}

	public void bindView(View view, int position) {
		// Reads from the cursor kept at construction, at the row the adapter has moved it to; the
		// position argument is not used. A non-null local_path is parsed as a URI and resolved to
		// a display name, and a null one leaves the title empty.
		String localpath = mCursor.getString(mLocalPathColumnId);
		String filename = "";
		if (localpath != null) {
			Uri uri = Uri.parse(localpath);
			filename = Utility.getContentFileName(mContext, uri);
		}

		String status = mCursor.getString(mStatusId);
		String barcur = mCursor.getString(mProgressBarCurId);
		String bartotal = mCursor.getString(mProgressBarTotalId);

		// Missing progress values count as 0; a non-numeric string makes parseInt throw
		// NumberFormatException.
		if (barcur == null)
			barcur = "0";
		int progresscur = Integer.parseInt(barcur);

		if (bartotal == null)
			bartotal = "0";
		int progresstotal = Integer.parseInt(bartotal);

		setTextForView(view, R.id.title, filename);
		setTextForView(view, R.id.info,
				Controller.instance().getHttpTransferStatusInfo(status));
		final ProgressBar bar = (ProgressBar) view
				.findViewById(R.id.progressbar);
		bar.setMax(progresstotal);
		bar.setProgress(progresscur);
		String perc = "0%";
		// Both values must be positive, which avoids dividing by zero. For example, 30 of 120
		// gives 30/120*100 = 25, shown as "25%", truncated rather than rounded.
		if (progresscur > 0 && progresstotal > 0) {
			perc = "" + (int) (progresscur / (float) (progresstotal) * 100)
					+ "%";
		}
		setTextForView(view, R.id.percentage, perc);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int position = cursor.getPosition();
		bindView(view, position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return newView(context, parent);
	}

	private void setTextForView(View parent, int viewId, String text) {
		TextView view = (TextView) parent.findViewById(viewId);
		view.setText(text);
	}
}
