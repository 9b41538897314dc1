/*
 * Browses the external storage folder tree in a list screen: tapping a folder descends into it,
 * tapping a file opens a detail dialog that can hand the file to Util.openFile, and BACK climbs up
 * until the storage root. The current folder lives in mCurrentDir, which clicks, BACK, the mount
 * receiver and onResume change before calling updateListView so FileListAdapter reloads it.
 * Checking rows starts a modal multi-select mode whose callback collects paths into two sets, one
 * passed to Util.doShare and one deleted recursively after a confirm dialog. The mount receiver is
 * registered in onResume and unregistered in onStop, and it sets mCurrentDir to null while no card
 * is mounted. Static helpers also map a file path to a MediaStore image URI.
 */
package com.zalmevik.cloud.space.local;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.controller.TaskManagerFr;
import com.zalmevik.cloud.space.server.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class TFFileManager extends ListActivity {

    public static final String TAG = "TFFileManager";

    private static final int MENU_ID_MEMORY = 10;

    private static final int MENU_ID_REFRESH = Menu.FIRST;

    private static final int MENU_ID_TASK_MANAGER = Menu.FIRST + 1;

    private static final int MENU_ID_NEW_FILE = Menu.FIRST;

    private static final int MENU_ID_DEL_ALL = Menu.FIRST + 1;

    private static final int MENU_ID_PROP = Menu.FIRST + 2;

    private static final int MENU_ID_PASTE = Menu.FIRST + 3;

    private static final int MENU_ID_SORT = Menu.FIRST + 4;

    private static final int MENU_ID_SELECT_DEL = Menu.FIRST + 5;

    private static final int MENU_ID_SELECT_DEL_CONFIRM = Menu.FIRST + 6;

    private static final int MENU_ID_SELECT_DEL_SELECT_ALL = Menu.FIRST + 7;

    private static final int MENU_ID_SELECT_DEL_CANCEL_SELECT = Menu.FIRST + 8;

    private static final int CONTEXT_MENU_ID_SENDFILE = 28;

    private static final int CONTEXT_MENU_ID_CUT = 21;

    private static final int CONTEXT_MENU_ID_COPY = 22;

    private static final int CONTEXT_MENU_ID_PASTE = 23;

    private static final int CONTEXT_MENU_ID_RENAME = 24;

    private static final int CONTEXT_MENU_ID_PROP = 25;

    private static final int CONTEXT_MENU_ID_DELETE = 29;

    private static final int CONTEXT_MENU_ID_SET_RINGTONE = 26;

    private static final int CONTEXT_MENU_ID_SET_RINGTONE_INCALL = 0;

    private static final int CONTEXT_MENU_ID_SET_RINGTONE_NOTIFY = 1;

    private static final int CONTEXT_MENU_ID_SET_AS = 27;

    /**
     * Filter passed to FileListAdapter.sortImpl on every reload, together with mCurrentDir.
     */
    private String mFileType;

    private FileListAdapter mOnlyAdapter;

    private ProgressDialog mProgDlg;

    String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Folder being listed; it starts at the external storage root and is set to null when storage
     * is not mounted, and every navigation step replaces it before reloading the list.
     */
    private File mCurrentDir = new File(externalStoragePath);

    private boolean mAppStyle_Apps = false;

    private boolean mMultiDelete = false;

    /**
     * Read only in onCreate: while it is false, the list registers this activity as its
     * context-menu listener.
     */
    private boolean mLaunchByOther;

    private static final String[] projection = new String[] {
        MediaColumns.DATA
    };

    /**
     * Tracks selections by full path. mCheckedPaths holds every checked entry, folders
     * included, and is used for deletion; mSelectedFilePaths holds only non-folders and is used
     * for upload.
     */
    private class SelectModeCallback implements AbsListView.MultiChoiceModeListener {
        private HashSet<String> mSelectedFilePaths;

        private HashSet<String> mCheckedPaths;

        /**
         * Shows how many rows are checked; it is looked up again from the reused action bar view
         * each time a mode starts.
         */
        private TextView mSelectedConvCount;

        /**
         * Inflated only on the first mode start and reused by later modes, so the toggler click
         * listener is attached once.
         */
        private View mMultiSelectActionBarView;

        private ImageView mSelectToggler;

        /**
         * Runs at each mode start: both sets are recreated empty, so a new selection never carries
         * paths over from an earlier mode, while the custom view and its toggler are kept from the
         * first run.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.localapklist_multi_select_menu, menu);
            mSelectedFilePaths = new HashSet<String>();
            mCheckedPaths = new HashSet<String>();

            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = LayoutInflater.from(TFFileManager.this)
                    .inflate(R.layout.localapklist_list_multi_select_actionbar, null);

                mSelectToggler = (ImageView)mMultiSelectActionBarView.findViewById(R.id.toggler);
                // The toggler icon reflects whether every row is already checked at the moment the
                // view is first inflated.
                if (hasSelectAll()) {
                    mSelectToggler.setImageResource(R.drawable.actionmode_button_cancel_selectall_bk);
                } else {
                    mSelectToggler.setImageResource(R.drawable.actionmode_button_selectall_bk);
                }
                if (mSelectToggler != null) {
                    // A click flips the whole selection: if all rows are checked it unchecks each
                    // one, otherwise it checks each one.
                    mSelectToggler.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (hasSelectAll()) {
                                clearSelect();
                            } else {
                                allSelect();
                            }
                        }
                    });
                }
            }

            mSelectedConvCount = (TextView) mMultiSelectActionBarView.findViewById(
                    R.id.selected_conv_count);

            mSelectedConvCount.setText(""+getListView().getCheckedItemCount());
            mode.setCustomView(mMultiSelectActionBarView);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        /**
         * Upload shares only mSelectedFilePaths, so folders are left out and the mode stays open;
         * delete ends the mode and asks for confirmation before touching mCheckedPaths.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.file_upload:
                    uploadFileItem(TFFileManager.this,mSelectedFilePaths);
                    break;
                case R.id.file_delete:
                    mSelectToggler.setImageResource(R.drawable.button_delete_normal);
                    mode.finish();
                    // With nothing checked no dialog appears; otherwise the count is passed twice,
                    // once to pick the plural form and once as the number shown, so 3 paths pick
                    // the plural text with 3 filled in.
                    if (null != mCheckedPaths && mCheckedPaths.size() > 0) {
                        String msg = getResources().getQuantityString(R.plurals.delete_files, mCheckedPaths.size(),mCheckedPaths.size());
                        View detailView = LayoutInflater.from(TFFileManager.this).inflate(R.layout.file_delete_diag, null);
                        TextView msgTxt = (TextView)detailView.findViewById(R.id.diag_delete);
                        msgTxt.setText(msg);
                        new AlertDialog.Builder(TFFileManager.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.delete)
                        .setView(detailView)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Checked again when OK is pressed, because the dialog is answered
                                // after the mode has ended.
                                if (mCheckedPaths.size() > 0) {
                                    deleteFileItem(TFFileManager.this,mCheckedPaths);
                                }
                            }
                        }
                        )
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                    }
                    break;
            }
            return true;
        }

        /**
         * Each setItemChecked call reports back through onItemCheckedStateChanged, which keeps
         * both path sets and the counter in step; invalidateViews then redraws every row so its
         * checked look matches.
         */
        private void clearSelect() {
            int count = getListView().getAdapter().getCount();
            for (int i=0;i<count;i++) {
                getListView().setItemChecked(i, false);
            }
            getListView().invalidateViews();
        }

        /**
         * Checking every row this way puts every entry into mCheckedPaths, but folders never reach
         * mSelectedFilePaths.
         */
        private void allSelect() {
            int count = getListView().getAdapter().getCount();
            for (int i=0;i<count;i++) {
                getListView().setItemChecked(i, true);
            }
            getListView().invalidateViews();
        }
        /**
         * Compares the checked count with the row count of allFileList, which onCreate assigns; an
         * empty list gives 0 == 0 and so counts as all selected.
         */
        private boolean hasSelectAll() {
            return allFileList.getCheckedItemCount() == allFileList.getCount();
        }

        /**
         * Keys both sets by full path, built by joining the current folder and the row name, e.g.
         * "/mnt/sdcard" + "/" + "a.txt" gives "/mnt/sdcard/a.txt". The folder test happens only on
         * checking; unchecking removes the path from both sets, which does nothing for a set that
         * lacks it.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            ListView listView = getListView();
            listView.getCheckedItemCount();

            FileListAdapter checkChangedAdapter = (FileListAdapter) listView.getAdapter();
            String filePathSelected =String.valueOf(mCurrentDir) + "/" + checkChangedAdapter.getItem(position);
            if (checked) {
                File checkedFile=new File(filePathSelected);
                if(!checkedFile.isDirectory()){
                    mSelectedFilePaths.add(filePathSelected);
                }
                mCheckedPaths.add(filePathSelected);
            } else {
                mSelectedFilePaths.remove(filePathSelected);
                mCheckedPaths.remove(filePathSelected);
            }
            // The toggler icon and the counter are refreshed after each change so they follow
            // single taps as well as select-all and clear-all.
            if (hasSelectAll()) {
                mSelectToggler.setImageResource(R.drawable.actionmode_button_cancel_selectall_bk);
            } else {
                mSelectToggler.setImageResource(R.drawable.actionmode_button_selectall_bk);
            }
            mSelectedConvCount.setText(""+listView.getCheckedItemCount());
        }

        /**
         * The selection sets are left as they are here: the delete action ends the mode before its
         * dialog is confirmed, and the OK handler still reads mCheckedPaths.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.w("EditRefusalSMS","onDestroyActionMode");
        }
    }

    public String getMimeTypeFromFileName(String name) {
        String type = null;
        boolean found = false;
        String extensionName = getFileExtendName(name);
        if (extensionName == null) {
            type = "*/*";
        } else {
            extensionName.toLowerCase();
            if (!found) {
                type = "*/*";
            }
        }

        return type;
    }

    ImageButton taskImageButton = null;

    /**
     * Order matters here: the adapter is filled for the storage root before it is attached, and
     * allFileList with the modal choice mode comes last, replacing the CHOICE_MODE_MULTIPLE set
     * above. hasSelectAll reads allFileList, so the select mode depends on this method having run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_tf_file_manager);
        if (!mLaunchByOther) {
            getListView().setOnCreateContextMenuListener(this);
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mOnlyAdapter = new FileListAdapter(this);
        mOnlyAdapter.sortImpl(mCurrentDir, mFileType);
        setListAdapter(mOnlyAdapter);
        ActionBar actionBar = getActionBar();
        // The action bar shows only the custom title layout, drawn over a bitmap background
        // decoded from resources.
        BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(
                getResources(), R.drawable.cloud_for_title_bg));
        actionBar.setBackgroundDrawable(background);
        actionBar.setCustomView(R.layout.local_title_withrefresh);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

        taskImageButton = (ImageButton) findViewById(R.id.img_taskmanager);
        taskImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The task button opens TaskManagerFr and leaves this screen on the back stack.
                startActivity(new Intent(TFFileManager.this, TaskManagerFr.class));
            }

        });

        refreshImageButton = (ImageButton) findViewById(R.id.img_refresh);
        refreshImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The refresh button reloads the current folder without changing mCurrentDir.
                updateListView();
            }

        });
        allFileList = this.getListView();
        allFileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        allFileList.setMultiChoiceModeListener(new SelectModeCallback());
    }

    /**
     * Single reload point: callers update mCurrentDir first, then the adapter re-reads that folder
     * with mFileType.
     */
    public void updateListView() {
        mOnlyAdapter.sortImpl(mCurrentDir, mFileType);
    }

    /**
     * Sets the parent activity's title from mCurrentDir: null or the exact "/mnt/sdcard" path
     * shows the app name, and a path containing it loses that many leading characters, so
     * "/mnt/sdcard/Music" becomes "/Music". Any other path also shows the app name.
     */
    public void updateTitle() {
        if (null == mCurrentDir) {
            getParent().setTitle(getString(R.string.app_name));
        } else {
            String title = mCurrentDir.getPath();
            String sdcardPath ="/mnt/sdcard";
            if (title.equals(sdcardPath)) {
                title = getString(R.string.app_name);
                getParent().setTitle(title);
            } else if (title.contains(sdcardPath)) {
                title = title.substring(sdcardPath.length());
                getParent().setTitle(title);
            } else {
                getParent().setTitle(getString(R.string.app_name));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!tfCardMounted()) {
            mCurrentDir = null;
            TextView tv = (TextView) findViewById(android.R.id.empty);
            tv.setText(R.string.no_card);
            updateListView();
        }
        updateListView();
        // Media mount broadcasts carry a file: data URI, so the filter needs the "file" scheme or
        // those intents would not match it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);

    }

    /**
     * Only the mounted and unmounted actions are registered, so the else branch handles
     * unmounting. Mounting resets the view to the storage root instead of restoring the previous
     * folder.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                mCurrentDir = new File(Environment.getExternalStorageDirectory().toString());
                updateListView();
            } else {
                TextView tv = (TextView) findViewById(android.R.id.empty);
                tv.setText(R.string.no_card);
                mCurrentDir = null;
                updateListView();
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * The sortType argument is not read; this just reloads the current folder.
     */
    private void fileSort(int sortType) {
        updateListView();
    }

    /**
     * True only for a non-empty name made entirely of dots: "." and ".." give true, "a.b" gives
     * false, and "" gives false because it has no dot.
     */
    private static Boolean allDot(String filename) {
        String tempDot = filename.replaceAll("\\.", "");
        return filename.indexOf(".") != -1 && tempDot.equals("") ? true : false;
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only reports false as well.
     */
    public static boolean tfCardMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Takes the text after the last dot: "photo.tar.gz" gives "gz", "file." gives "", and a name
     * with no dot gives null.
     */
    public static String getFileExtendName(String fileName) {

        int typeIndex = fileName.lastIndexOf('.');
        if (typeIndex == -1) {
            return null;
        }
        return fileName.substring(typeIndex + 1);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String itemStr = ((FileListAdapter.ViewHolder) v.getTag()).filename.getText().toString();
        File file = new File(mCurrentDir, itemStr);
        if (file.isDirectory()) {
            mCurrentDir = new File(mCurrentDir.getPath().toString() + "/" + itemStr);
            updateListView();
            getListView().setSelection(0);
        } else {

            createFileDetailDlg(file).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                result = true;
                if (null != mCurrentDir) {
                    String parentPath = mCurrentDir.getParentFile().getPath();
                    String currentFileName = mCurrentDir.getName();
                    // The folder above the storage path, e.g. "/mnt/sdcard" gives "/mnt". BACK
                    // moves up only while the parent differs from this, so the top folder is the
                    // storage root itself.
                    String phoneSRootPath = new File(externalStoragePath).getParent();
                    if (!parentPath.equals(phoneSRootPath)) {
                        mCurrentDir = new File(parentPath);
                        updateListView();
                        // After moving up, the folder just left is looked up by name in the
                        // reloaded list and selected, so the user lands on the entry they came
                        // from.
                        int index = ((FileListAdapter) getListAdapter()).getItemIndex(currentFileName);
                        getListView().setSelection(index);
                        break;
                    }
                }
            // BACK at the storage root, or with mCurrentDir null, reaches this case with no break,
            // so the platform default handles the key.
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    public void uploadFileItem(Context mContext,HashSet<String> filePaths) {
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (String filePathToUploadItem : filePaths) {
            File uploadFile = new File(filePathToUploadItem);
            if (!uploadFile.isDirectory()) {
                Uri uri = Uri.fromFile(uploadFile);
                uriList.add(uri);
            }
        }
        if (null != uriList && uriList.size()>0) {
            Util.doShare(mContext, uriList);
        } else {
            Toast.makeText(this, R.string.local_folder_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Folders go to deleteDirEx and plain files to File.delete; a file that can't be deleted stays
     * in place and the loop moves on to the next path. The list reloads once, after every path has
     * been tried.
     */
    public void deleteFileItem(Context mContext,HashSet<String> filePaths) {
        for (String filePathToDeleteItem: filePaths) {
            File file = new File(filePathToDeleteItem);
            if (file.isDirectory()) {
                deleteDirEx(file);
            } else {
                boolean ret = true;
                try {
                    ret= file.delete();
                    if (!ret) {
                        throw new Exception("Delete file fail, file path : " + file.getPath());
                    }
                } catch (Exception e) {
                }
            }
        } 
        updateListView();
    }

    /**
     * File.delete removes only an empty folder, so the first attempt succeeds only for empty ones.
     * Otherwise each child is deleted recursively and the folder is tried again. For a folder
     * holding a.txt and sub/b.txt: the first delete fails, a.txt goes, sub is emptied and removed,
     * and then the folder itself is deleted.
     */
    private static void deleteDirEx(File dir) {
        if (dir.isDirectory()) {
            if(!dir.delete())
            {
                String[] children = dir.list();
                if (null != children) {
                    for (int i = 0; i < children.length; i++) {
                        deleteDirEx(new File(dir, children[i]));
                    }
                } else {
                    dir.delete();
                }
                if(!dir.delete()){
                }
            }
        } else {
            dir.delete();
        }
    }

    /**
     * Convenience overload that looks the image up by the file's path.
     */
    public static Uri getImageUri(Context context, File tempFile) {
        return getImageUri(context, tempFile.getPath());
    }

    public static Uri getImageUri(Context context, String tempFilePath) {
        Uri url = Uri.parse("content://media/external/images/media");
        String srcPath = tempFilePath;
        // Single quotes are doubled so the path stays inside the SQL string literal built below:
        // "it's.jpg" becomes "it''s.jpg".
        if (srcPath.contains("'")) {
            srcPath = srcPath.replace("'", "''");
        }
        String where = MediaColumns.DATA + "='" + srcPath + "'";

        Uri retUri = null;
        Cursor cursor = context.getContentResolver().query(url,
                new String[] {
                    BaseColumns._ID
                }, where, null, null);

        if (null == cursor || 0 == cursor.getCount()) {
            if (null != cursor)
                cursor.close();
            url = Uri.parse("content://media/internal/images/media");
            Cursor cursorInternal = context.getContentResolver().query(url,
                    new String[] {
                        BaseColumns._ID
                    }, where, null, null);
            if (null == cursorInternal || 0 == cursorInternal.getCount()) {
                return retUri;
            } else if (null != cursorInternal) {
                cursorInternal.moveToFirst();
                long imageId = cursorInternal.getLong(0);
                cursorInternal.close();
                retUri = Uri.parse("content://media/internal/images/media/" + imageId);
                return retUri;
            }
        } else if (null != cursor) {
            cursor.moveToFirst();
            long imageId = cursor.getLong(0);
            cursor.close();
            retUri = Uri.parse("content://media/external/images/media/" + imageId);
            return retUri;
        }
        return retUri;
    }

    /**
     * Looks only in the external image table. A match yields the row URI with the bucket id added
     * as a query parameter, e.g. id 42 and bucket "123" give ".../media/42?bucketId=123"; a null
     * cursor or no matching row gives null.
     */
    public static Uri getImageBucketId(Context context, File file) {

        Uri url = Uri.parse("content://media/external/images/media");
        Uri retUri = null;
        // The path is passed as a selection argument so quotes in file names are safe
        Cursor cursor = context.getContentResolver().query(
                url,
                new String[] {
                        BaseColumns._ID, "bucket_id"
                },
                MediaColumns.DATA + "=?", new String[] {
                        file.getPath()
                }, null);
        if (null == cursor || 0 == cursor.getCount()) {
        } else if (null != cursor) {
            cursor.moveToFirst();
            long imageId = cursor.getLong(0);
            String bucketId = cursor.getString(1);
            cursor.close();
            retUri = Uri.parse("content://media/external/images/media/" + imageId + "?bucketId="
                    + bucketId);
        }
        return retUri;
    }

    private void openFile(String docSelected) {
        Util.openFile(this, docSelected);
    }

    /**
     * Fills the detail layout with name, size and absolute path; if the file can't be opened, the
     * exception is printed, the size text keeps its layout value, and the name and path are still
     * set.
     */
    private View createFileDetailView(File detail) {
        View detailView = LayoutInflater.from(this).inflate(R.layout.file_detail_local, null);

        TextView nameTxt = (TextView)detailView.findViewById(R.id.detail_filename);
        TextView sizeTxt = (TextView)detailView.findViewById(R.id.detail_filesize);
        TextView pathTxt = (TextView)detailView.findViewById(R.id.detail_ocal_file_position);

        nameTxt.setText(detail.getName());
        try {
            // The size shown is the stream's available() count, an int passed to
            // Util.convertFileSize for display.
            FileInputStream fis = new FileInputStream(detail.getAbsolutePath());
            sizeTxt.setText(Util.convertFileSize(fis.available()));
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        pathTxt.setText(detail.getAbsolutePath());
        return detailView;
    }

    /**
     * Returns the builder unshown, and onListItemClick calls show on it. The path is captured in a
     * final local so the Open button's listener can pass it to openFile.
     */
    private AlertDialog.Builder createFileDetailDlg(File detail) {
        View detailView = createFileDetailView(detail);
        final String path = detail.getAbsolutePath();
        AlertDialog.Builder detailDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.title_detail)
                .setView(detailView);
        detailDialog.setPositiveButton(R.string.local_file_open,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                openFile(path);
            }
        });
        detailDialog.setNegativeButton(R.string.cancel,null);
        return detailDialog;
    }

    ImageButton refreshImageButton = null;

    private boolean mAllowZipfile = false;

    /**
     * Set in onCreate to the same ListView that getListView returns; hasSelectAll reads it.
     */
    ListView allFileList = null;
}
