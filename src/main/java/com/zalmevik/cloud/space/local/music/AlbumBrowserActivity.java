/*
 * One list shows two levels. showAlbum(null) queries the albums; showAlbum with an id queries that
 * album's songs by track, and mAlbumId records which level is shown. Tapping an album opens it by
 * its row id, and tapping a song opens its path. Back goes up to the albums before it leaves the
 * screen. Each level gets a new adapter, and the old cursor is closed first.
 */
package com.zalmevik.cloud.space.local.music;

import android.app.ListActivity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.Util;

/**
 * The phone's music albums from its media index. An album lists its songs, a song opens in the
 * phone's player, and Back returns from the songs to the albums.
 */
public class AlbumBrowserActivity extends ListActivity {

    /**
     * Replaced on every showAlbum. Its cursor is the one onListItemClick reads.
     */
    private SimpleCursorAdapter mAdapter;
    /** The album whose songs are shown, or null while the albums are. */
    private String mAlbumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setBackgroundDrawable(new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), R.drawable.cloud_for_title_bg)));
        setContentView(R.layout.local_tf_file_manager);
        ((TextView) findViewById(android.R.id.empty)).setText(R.string.no_media);
        showAlbum(null);
    }

    private void showAlbum(String albumId) {
        mAlbumId = albumId;
        Cursor cursor;
        String[] from;
        if (albumId == null) {
            // The title is reset only at the album level. The song level keeps the album name set
            // by the click.
            setTitle(R.string.local_music);
            cursor = getContentResolver().query(Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[] { Audio.Albums._ID, Audio.Albums.ALBUM, Audio.Albums.ARTIST }, null, null,
                    Audio.Albums.ALBUM + " COLLATE NOCASE");
            from = new String[] { Audio.Albums.ALBUM, Audio.Albums.ARTIST };
        } else {
            cursor = getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] { Audio.Media._ID, Audio.Media.TITLE, Audio.Media.ARTIST, Audio.Media.DATA },
                    Audio.Media.ALBUM_ID + "=?", new String[] { albumId }, Audio.Media.TRACK);
            from = new String[] { Audio.Media.TITLE, Audio.Media.ARTIST };
        }
        if (mAdapter != null) {
            // Closes the previous level's cursor before the new adapter takes over.
            mAdapter.changeCursor(null);
        }
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor, from,
                new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        cursor.moveToPosition(position);
        if (mAlbumId == null) {
            // Column 1 at this level is the album name, which becomes the title of the song list.
            setTitle(cursor.getString(1));
            // id is the album's _ID, because a cursor adapter reports the _id column as the item
            // id.
            showAlbum(String.valueOf(id));
        } else {
            // Column 3 is the song's path in the song-level projection.
            Util.openFile(this, cursor.getString(3));
        }
    }

    @Override
    public void onBackPressed() {
        if (mAlbumId != null) {
            // Queries the albums again, so the list starts again from the top.
            showAlbum(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor of whichever level is showing.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }
}
