/*
 * Queries the media index for every external video, sorted by title ignoring case, and shows them
 * through VideoListAdapter. The activity reads the adapter's cursor by column index to get a
 * video's path. A tap opens the file. The context menu acts on the row held in mSelectedPosition
 * and mSelectedId. The cursor is released in onDestroy.
 */
package com.zalmevik.cloud.space.local;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * The phone's videos from its media index. A row plays its video in the phone's player; its menu
 * button also offers upload to the cloud and delete. The title counts the videos.
 */
public class LocalVideoList extends ListActivity {

    /**
     * Menu item ids that onContextItemSelected switches on.
     */
    static final int MENU_UPLOAD = 0;
    static final int MENU_PLAY = 1;
    static final int MENU_DELETE = 2;

    /** The columns VideoListAdapter reads by index: 0 id, 2 path, 3 title, 5 duration (ms). */
    private static final String[] PROJECTION = { Video.Media._ID, Video.Media.DISPLAY_NAME,
            Video.Media.DATA, Video.Media.TITLE, Video.Media.MIME_TYPE, Video.Media.DURATION };

    /**
     * Cursor row of the video the context menu is for. path() reads it.
     */
    int mSelectedPosition;
    /**
     * Media index id of that video, used to delete its row in the index.
     */
    int mSelectedId;
    private VideoListAdapter mAdapter;

    /** Told by the adapter when the videos change. */
    Handler mCounterhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler was created on the main thread, so this runs there and may set the
            // title: the videos_title text followed by the count, e.g. " (12)".
            setTitle(getString(R.string.videos_title) + " (" + mAdapter.getCount() + ")");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setBackgroundDrawable(new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), R.drawable.cloud_for_title_bg)));
        setContentView(R.layout.local_tf_file_manager);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_media);
        // All external videos, with no filter, sorted by title ignoring case.
        Cursor cursor = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, null,
                null, Video.Media.TITLE + " COLLATE NOCASE");
        mAdapter = new VideoListAdapter(this, R.layout.local_video_item, cursor, 0);
        mAdapter.setActivity(this);
        setListAdapter(mAdapter);
        // Shows the first count straight away.
        mCounterhandler.sendEmptyMessage(0);
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the adapter's cursor before the activity is gone.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Util.openFile(this, path(position));
    }

    private String path(int position) {
        Cursor cursor = mAdapter.getCursor();
        // Moves the adapter's shared cursor. Column 2 is the path in PROJECTION.
        cursor.moveToPosition(position);
        return cursor.getString(2);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Read before the switch, so every case works on the same row.
        final String path = path(mSelectedPosition);
        switch (item.getItemId()) {
        case MENU_PLAY:
            Util.openFile(this, path);
            return true;
        case MENU_UPLOAD:
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(Uri.fromFile(new File(path)));
            // Upload goes through Util.doShare with a list holding the single file Uri.
            Util.doShare(this, uris);
            return true;
        case MENU_DELETE:
            // Copied into a final local, so the dialog uses the id from when the menu opened, not
            // a later selection.
            final long id = mSelectedId;
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.delete)
                    .setMessage(getResources().getQuantityString(R.plurals.delete_files, 1, 1))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the file, then its row in the media index by id.
                            new File(path).delete();
                            getContentResolver().delete(
                                    ContentUris.withAppendedId(Video.Media.EXTERNAL_CONTENT_URI, id), null, null);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }
}
