/*
 * Lists every external image from the media index in a two-line row, title above path, sorted by
 * title ignoring case. A tap opens the image through Util.openFile. The cursor made in onCreate is
 * closed in onDestroy.
 */
package com.zalmevik.cloud.space.local.app;

import android.app.ListActivity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.Util;

/**
 * The phone's pictures from its media index, by title; a row opens its picture in the phone's
 * viewer.
 */
public class LocalGallery extends ListActivity {

    /**
     * A cursor adapter needs the _ID column. TITLE and DATA fill the two lines.
     */
    private static final String[] PROJECTION = { Images.Media._ID, Images.Media.TITLE, Images.Media.DATA };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setBackgroundDrawable(new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), R.drawable.cloud_for_title_bg)));
        setContentView(R.layout.local_tf_file_manager);
        setTitle(R.string.local_image);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_media);
        Cursor cursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null,
                null, Images.Media.TITLE + " COLLATE NOCASE");
        // Flags 0 registers no content observer, so the list shows the index as it was when the
        // screen opened.
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] { Images.Media.TITLE, Images.Media.DATA },
                new int[] { android.R.id.text1, android.R.id.text2 }, 0));
    }

    @Override
    protected void onDestroy() {
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A cursor adapter's getItem returns its cursor moved to that row, so the path is read
        // from that row.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        Util.openFile(this, cursor.getString(cursor.getColumnIndex(Images.Media.DATA)));
    }
}
