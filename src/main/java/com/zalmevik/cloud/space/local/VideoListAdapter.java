/*
 * Binds rows of a video cursor to list items that show a title, a duration and a thumbnail, and
 * gives each row a popup menu. Thumbnails are made off the main thread. bindView shows a
 * placeholder and posts a request to a handler on a "thumb" HandlerThread. That thread extracts a
 * picture through MediaMetadataRetriever reached by reflection, caches it in thumb_map, and posts
 * it to a main-looper handler. The main-looper handler finds the row view by the id bindView gave
 * it and sets the image. setActivity must run before a menu click, a thumbnail update or a content
 * change, since all three dereference mActivity.
 */
package com.zalmevik.cloud.space.local;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.zalmevik.cloud.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class VideoListAdapter extends ResourceCursorAdapter {
    private String TAG = "VideoListAdapter";
    private static final int THUMB_WIDTH = 96;
    private static final int THUMB_HEIGHT = 96;
    /**
     * Null until setActivity runs, and read by the menu listener, the main-looper handler and
     * onContentChanged.
     */
    private LocalVideoList mActivity = null;

    /**
     * Holds a row's subviews plus the id, path and position from its last bind. A bare instance
     * also serves as the payload of a thumbnail request.
     */
    static class ViewHolder {
        TextView title;
        TextView duration;
        ImageView thumb;
        ImageButton ibListItemMenu;
        int id;
        String path;
        int position;
    }
    /**
     * THUMB_REQ_MSG is handled only by thumbH, and THUMB_UPDATE_MSG only by uiH.
     */
    private static final int THUMB_REQ_MSG=0;
    private static final int THUMB_UPDATE_MSG=1;
    /**
     * Both handlers are created in the constructor: thumbH on the "thumb" thread's looper, uiH on
     * the main looper.
     */
    private Handler thumbH = null;
    private Handler uiH = null;
    /**
     * Thumbnail cache keyed by row id. It is filled on the "thumb" thread and read in bindView,
     * hence a concurrent map, and no entry is ever removed.
     */
    private ConcurrentHashMap<Integer,Bitmap> thumb_map  = 
        new ConcurrentHashMap<Integer,Bitmap>();
    /**
     * One listener is shared by every row's menu button, so it recovers the row from the clicked
     * view.
     */
    private View.OnClickListener mListItemMenuClickListener 
            = new View.OnClickListener(){
        public void onClick(View v) {
            // The clicked view is the button, which has no tag, so this resolves to the enclosing
            // row view that newView tagged.
            ViewHolder vh = getViewHolder(v);
            int pos = vh.position;

            PopupMenu popup = new PopupMenu(mActivity, v);
            final Menu menu = popup.getMenu();
            
            menu.add(0, LocalVideoList.MENU_PLAY, 0, R.string.video_play);
            menu.add(0, LocalVideoList.MENU_UPLOAD, 0, R.string.local_upload);
            menu.add(0, LocalVideoList.MENU_DELETE, 0, R.string.delete);

            Cursor mCursor = getCursor();
            // Without a cursor, no menu is shown.
            if (mCursor != null) {
                // The activity gets the selected position and that row's id (column 0) before the
                // menu shows, so onContextItemSelected knows which row to act on. moveToPosition
                // must precede getInt.
                mActivity.mSelectedPosition = pos;
                mCursor.moveToPosition(mActivity.mSelectedPosition);
                mActivity.mSelectedId = mCursor.getInt(0);
                  
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        mActivity.onContextItemSelected(item);
                        return true;
                    }
                });

                popup.show();
            }
        }
    };


    // Walks up the view hierarchy until a view carrying a ViewHolder tag is found.
    private ViewHolder getViewHolder(View v) {
        // Relies on the view sitting inside a row built by newView, where the tag is set.
        if (v.getTag()==null) {
            return getViewHolder((View)v.getParent());
        } else {
            return (ViewHolder) v.getTag();
        }
    }

    public VideoListAdapter(Context context, int layout, Cursor c, int flags) {
        // FLAG_AUTO_REQUERY is added to the caller's flags, so content changes reach
        // onContentChanged.
        super(context, layout, c, flags|FLAG_AUTO_REQUERY);
        HandlerThread t = new HandlerThread("thumb");
        try {
          // If this priority is rejected, the warning is logged and the thread starts at its
          // default priority.
          t.setPriority(Thread.MAX_PRIORITY + 1);
        } catch (IllegalArgumentException e) {
          Log.w(TAG, " new priority is greater than Thread");
        }
        t.start();
        // Requests are handled one at a time, in the order bindView posts them.
        thumbH = new Handler(t.getLooper()) {
            public void handleMessage(Message msg) {
                 switch (msg.what) {
                 case THUMB_REQ_MSG:
                     ViewHolder vh = (ViewHolder) msg.obj;
                     Log.d(TAG,"thumb req id = "+vh.id);
                     Bitmap thumb = createVideoThumbnail(vh.path);
                     Log.d(TAG,"Get Bitmap = "+thumb);
                     // A failed extraction caches nothing, so a later bind of the same row posts a
                     // new request.
                     if(thumb != null) {
                         thumb_map.put(vh.id, thumb);
                         // arg1 carries the row position, arg2 the row id and obj the bitmap.
                         Message msgNew = uiH.obtainMessage(THUMB_UPDATE_MSG, vh.position, vh.id, thumb);
                         msgNew.sendToTarget();
                     }
                     break;
                }
            }
        };


        uiH = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                 if(msg.what == THUMB_UPDATE_MSG) {
                     Bitmap bmp = (Bitmap)msg.obj;
                     Log.d(TAG,"Set thumb bmp = "+bmp);
                     Log.d(TAG,"msg.arg1 = "+msg.arg1+" msg.arg2="+msg.arg2);
                     ListView lv = mActivity.getListView();
                     // This lookup works because bindView set the row view's id to the row id. If
                     // that view has since been rebound to another row, nothing is found and the
                     // update is dropped. The cached bitmap is then shown on the next bind.
                     View v = lv.findViewById(msg.arg2);
                     if(v != null) {
                         ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
                         thumb.setImageBitmap(bmp); 
                     }
                 }
            }
        };
    }

    public void setActivity(LocalVideoList newactivity) {
        mActivity = newactivity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View v = super.newView(context, cursor, parent);

        ViewHolder vh = new ViewHolder();
        vh.title = (TextView) v.findViewById(R.id.title);
        vh.duration = (TextView) v.findViewById(R.id.duration);
        vh.thumb = (ImageView) v.findViewById(R.id.thumbnail);
        vh.ibListItemMenu = (ImageButton) v.findViewById(R.id.list_item_menu);
        v.setTag(vh);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder vh = (ViewHolder) view.getTag();

        // Column layout used here: 0 is the id, 2 the file path, 3 the title and 5 the duration in
        // milliseconds.
        vh.title.setText(cursor.getString(3));

        // Integer division gives whole seconds, so 125400 ms becomes 125. A duration under 1000 ms
        // shows as blank.
        int sec = cursor.getInt(5) / 1000;
        if (sec == 0) {
            vh.duration.setText("");
        } else {
            vh.duration.setText(VideoUtils.makeTimeString(context, sec));
        }

        // The position and id stored here feed the menu listener and the thumbnail request.
        vh.position = cursor.getPosition();
        vh.id = cursor.getInt(0);
        vh.path = cursor.getString(2);

        vh.ibListItemMenu.setOnClickListener(mListItemMenuClickListener);

      // Makes the row findable by its row id from uiH.
      view.setId(vh.id);

    // A cache hit is shown directly. Any bind before the bitmap is cached shows the placeholder
    // and posts another request.
    if(thumb_map.containsKey(vh.id)) {
        vh.thumb.setImageBitmap(thumb_map.get(vh.id)); 
    } else {
          vh.thumb.setImageResource(R.drawable.icon_video); 
          // The request carries a copy of the row's id and path, as the row may be rebound to
          // another video before the "thumb" thread gets to it.
          ViewHolder req = new ViewHolder();
          req.id = vh.id;
          req.path = vh.path;
          req.position = vh.position;
          Message msg = thumbH.obtainMessage(THUMB_REQ_MSG, req);
          msg.sendToTarget();
      }
       
    }

    /**
     * Returns a 96x96 bitmap or null. On API level 9 and below, the captureFrame result is
     * returned unscaled. Otherwise an embedded picture is decoded, or a frame is taken when there
     * is none, and then scaled. Every caught failure yields null.
     */
    public static Bitmap createVideoThumbnail(String filePath) {
        Class<?> clazz = null;
        Object instance = null;

        Bitmap result = null;
        try {
            clazz = Class.forName("android.media.MediaMetadataRetriever");
            instance = clazz.newInstance();

            Method method = clazz.getMethod("setDataSource", String.class);
            method.invoke(instance, filePath);

            // The method name changes between API Level 9 and 10.
            if (Build.VERSION.SDK_INT <= 9) {
                result = (Bitmap) clazz.getMethod("captureFrame").invoke(instance);
            }
             else {
                byte[] data = (byte[]) clazz.getMethod("getEmbeddedPicture").invoke(instance);
                Bitmap bitmap;
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } else {
                    bitmap = (Bitmap) clazz.getMethod("getFrameAtTime").invoke(instance);
                }
                if(bitmap != null) {
                    // The aspect ratio is not kept: a 1280x720 frame becomes 96x96. Passing false
                    // means no filtering is applied.
                    result = Bitmap.createScaledBitmap(bitmap, THUMB_WIDTH, THUMB_HEIGHT, false);
                    // The full-size source is recycled once the scaled copy exists, and only the
                    // copy is returned. A source already at the thumbnail size is the result itself.
                    if (result != bitmap)
                        bitmap.recycle();
                }

           }
        } catch (IllegalArgumentException ex) {
            // Assume this is a corrupt video file
            result = null;
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
            result = null;
        } catch (InstantiationException e) {
            Log.e("VideoListAdapter", "createVideoThumbnail", e);
            result = null;
        } catch (InvocationTargetException e) {
            Log.e("VideoListAdapter", "createVideoThumbnail", e);
            result = null;
        } catch (ClassNotFoundException e) {
            Log.e("VideoListAdapter", "createVideoThumbnail", e);
            result = null;
        } catch (NoSuchMethodException e) {
            Log.e("VideoListAdapter", "createVideoThumbnail", e);
            result = null;
        } catch (IllegalAccessException e) {
            Log.e("VideoListAdapter", "createVideoThumbnail", e);
            result = null;
        } finally {
            // release runs whenever an instance was created, whatever happened above. Any error it
            // raises is ignored.
            try {
                 if (instance != null) {
                     clazz.getMethod("release").invoke(instance);
                 }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        // After the base handling, empty message 0 goes to the activity's counter handler.
        mActivity.mCounterhandler.sendEmptyMessage(0);
    }

    /**
     * Returns "WxH" built from two metadata values. If either is null or empty, it uses the
     * dimensions of a decoded frame instead. It returns null when there is no frame or a failure
     * is caught.
     */
    public static String  getVideoResolution(String filePath)
    {
        Class<?> clazz = null;
        Object instance = null;

        String  result = null;
        try {
            clazz = Class.forName("android.media.MediaMetadataRetriever");
            instance = clazz.newInstance();

            Method method = clazz.getMethod("setDataSource", String.class);
            method.invoke(instance, filePath);

             {
                int metadataExtractDeclared =19;
                method = clazz.getMethod("extractMetadata", int.class);
                // The keys metadataExtractDeclared-1 and metadataExtractDeclared are read as the
                // width and height strings.
                String widthstr = (String)method.invoke(instance, metadataExtractDeclared-1);
                String heightstr=(String)method.invoke(instance, metadataExtractDeclared);
                if (widthstr != null && heightstr != null  &&
                        !widthstr.isEmpty() && !heightstr.isEmpty()) {
                    result = widthstr+"x"+heightstr; //format like 640x480
                } else {
                    // For example, a 640x360 frame gives "640x360".
                    Bitmap bmp = (Bitmap) clazz.getMethod("getFrameAtTime").invoke(instance);
                    if(bmp != null) {
                        result = bmp.getWidth()+"x"+bmp.getHeight();
                    }
                }

           }
        } catch (IllegalArgumentException ex) {
            // Assume this is a corrupt video file
            result = null;
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
            result = null;
        } catch (InstantiationException e) {
            Log.e("VideoListAdapter", "createVideoThumbnail", e);
            result = null;
        } catch (InvocationTargetException e) {
            Log.e("VideoListAdapter", "createVideoThumbnail", e);
            result = null;
        } catch (ClassNotFoundException e) {
            Log.e("VideoListAdapter", "createVideoThumbnail", e);
            result = null;
        } catch (NoSuchMethodException e) {
            Log.e("VideoListAdapter", "createVideoThumbnail", e);
            result = null;
        } catch (IllegalAccessException e) {
            Log.e("VideoListAdapter", "createVideoThumbnail", e);
            result = null;
        } finally {
            try {
                 if (instance != null) {
                     clazz.getMethod("release").invoke(instance);
                 }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

}
