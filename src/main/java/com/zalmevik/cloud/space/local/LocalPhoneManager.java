/*
 * A ListActivity that lists one folder of phone storage at a time, starting at the storage root.
 * Tapping a folder opens it, Back climbs one level, and tapping a file opens a detail dialog with
 * an Open button. Every refresh goes through updateListView, which reloads the single
 * FileListAdapter from the shared mCurrentDir. A media mount receiver, registered in onResume and
 * removed in onStop, resets that folder when storage appears or goes away. A modal multi-select
 * mode collects checked paths so they can be shared or deleted.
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
import android.provider.MediaStore;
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

public class LocalPhoneManager extends ListActivity { 
   
	 public static final String TAG = "TFFileManager";
	 
	 public String getMimeTypeFromFileName(String name) {
	        String mimetype = null;
	        String type = getFileExtendName(name);
	        if (type == null) {
	            mimetype = "*/*";
	        } else {
	            // no extension is mapped to a specific type
	            mimetype = "*/*";
	        }
	        return mimetype;
	    }

private static final String[] projection = { MediaStore.Images.Media.DATA };
    
    /**
     * No method here assigns this, so every sortImpl call gets null for it along with the folder.
     */
    private String mFileType;
    
    /**
     * Read once, when the instance is built; onKeyDown takes its parent folder as the limit that
     * Back won't climb past.
     */
    String phoneStoragePath = Util.getPhoneStoragepath();
            
    /**
     * The folder being listed, shared by navigation, refresh and selection. It is set to null when
     * storage is unmounted, and updateTitle and onKeyDown check for null before using it.
     */
    private File mCurrentDir = new File(phoneStoragePath);
    
    private FileListAdapter mOnlyAdapter;
    
    private ProgressDialog mProgDlg;
    
    private boolean mAppStyle_Apps = false;
  
    /**
     * Never set in this class, so it stays false and onCreate always registers the context menu
     * listener.
     */
    private boolean mLaunchByOther;
    
    private boolean mMultiDelete = false;
    
    final private static int MENU_ID_NEW_FILE = Menu.FIRST;
    final private static int MENU_ID_TASK_MANAGER = Menu.FIRST + 1;
    final private static int MENU_ID_PROP = Menu.FIRST + 2;
    final private static int MENU_ID_PASTE = 4;
    final private static int MENU_ID_SORT = Menu.FIRST + 4;
    final private static int MENU_ID_DEL_ALL = 2;
    static final private int MENU_ID_MEMORY = Menu.FIRST + 9;
    final private static int MENU_ID_REFRESH = 1; 
    final private static int MENU_ID_SELECT_DEL = 6;
    final private static int MENU_ID_SELECT_DEL_CONFIRM = 7;
    final private static int MENU_ID_SELECT_DEL_SELECT_ALL = 8;
    final private static int MENU_ID_SELECT_DEL_CANCEL_SELECT = 9;
   

    static final private int CONTEXT_MENU_ID_SET_RINGTONE_INCALL = 0;
    static final private int CONTEXT_MENU_ID_SET_RINGTONE_NOTIFY = 1;

    static final private int CONTEXT_MENU_ID_CUT = 21; 
    static final private int CONTEXT_MENU_ID_COPY = 22;
    static final private int CONTEXT_MENU_ID_PASTE = 23;
    static final private int CONTEXT_MENU_ID_RENAME = 24;
    static final private int CONTEXT_MENU_ID_PROP = 25;
    static final private int CONTEXT_MENU_ID_SET_RINGTONE = 26;
    static final private int CONTEXT_MENU_ID_SET_AS = 27;
    static final private int CONTEXT_MENU_ID_SENDFILE = 0x1C;
    static final private int CONTEXT_MENU_ID_DELETE = 0x1D;
    
    /**
     * The filter registered in onResume lets in only the mounted and unmounted actions. Mounted
     * resets the listing to the storage root; any other action shows the no-card text and clears
     * the folder, and the list is reloaded either way.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {   
                mCurrentDir = new File(Util.getPhoneStoragepath());
                updateListView(); 
            } else {
                TextView emptyText = (TextView) findViewById(android.R.id.empty);
                emptyText.setText(R.string.no_card);
                mCurrentDir = null;
                updateListView();
            } 
        }
    };
    
    private boolean mAllowZipfile = false;
    ImageButton taskImageButton = null;
    ImageButton refreshImageButton = null;
      
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // The layout must be set before getListView, which looks up the list inside it.
        setContentView(R.layout.local_tf_file_manager);
        if (!mLaunchByOther) {
            getListView().setOnCreateContextMenuListener(this); 
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); 
        mOnlyAdapter = new FileListAdapter(this); 
        // The adapter is loaded with the start folder before being attached, so the first draw
        // already shows the root's contents.
        mOnlyAdapter.sortImpl(mCurrentDir, mFileType);
        setListAdapter(mOnlyAdapter);
        ActionBar actionBar = this.getActionBar();
        BitmapDrawable myActionBarBackground = new BitmapDrawable(BitmapFactory.decodeResource(
                this.getResources(), R.drawable.cloud_for_title_bg));
        actionBar.setBackgroundDrawable(myActionBarBackground);
        // The two title buttons are looked up only after this call, which places the custom title
        // layout in the window.
        actionBar.setCustomView(R.layout.local_title_withrefresh);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        taskImageButton = (ImageButton)findViewById(R.id.img_taskmanager);
        taskImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
                Intent intent = new Intent(LocalPhoneManager.this, TaskManagerFr.class);
                startActivity(intent); 
            } 
        });
        refreshImageButton = (ImageButton)findViewById(R.id.img_refresh);
        refreshImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {   
               updateListView();        
            }  
        });  
        allFileList = getListView();
        // This replaces the CHOICE_MODE_MULTIPLE set earlier. In modal mode a long press starts an
        // action mode run by SelectModeCallback, which gets a callback each time a row's check
        // state changes.
        allFileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        allFileList.setMultiChoiceModeListener(new SelectModeCallback()); 
    } 
    ListView allFileList = null;
    
    /**
     * The single refresh path used by the refresh button, the receiver, navigation and deletion.
     * It passes the current folder, which may be null, straight to the adapter.
     */
    public void updateListView() {
        mOnlyAdapter.sortImpl(mCurrentDir, mFileType);
    }  

    /**
     * Shows the path relative to "/mnt/sdcard" as the parent activity's title. For example,
     * "/mnt/sdcard/Music" becomes "/Music". The root itself, a null folder, or a path without that
     * text all show the app name.
     */
    public void updateTitle(){
        if (mCurrentDir == null) {
            getParent().setTitle(getString(R.string.app_name));
        }else {
            String title = mCurrentDir.getPath();
            String sdcardPath = "/mnt/sdcard";
            if (title.equals(sdcardPath)) {
                title = getString(R.string.app_name);
                getParent().setTitle(title);
            }
            else {
            	if(title.contains(sdcardPath)) {
            		title = title.substring(sdcardPath.length());
            		getParent().setTitle(title);
            	}else {
                  getParent().setTitle(getString(R.string.app_name));
            	}
           }
       }  
        
    }
    protected void onResume() {
        super.onResume();
        
        // When storage is missing, the folder is cleared and the empty view says there is no card
        // before the list reloads.
        boolean mountAvailable = internalCardMounted();
        if (!mountAvailable) {
            mCurrentDir = null;
            TextView emptyText = (TextView) findViewById(android.R.id.empty);
            emptyText.setText(R.string.no_card);
            updateListView();
        }
        updateListView();
        
        // Registered on every resume; onStop removes it, so the pair stays balanced across pauses
        // and restarts.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: data URI, and a filter with no data scheme would
        // not match them.
        iFilter.addDataScheme("file");  
        registerReceiver(mReceiver, iFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
        // Any such error is swallowed so that stopping continues.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * The sort type is ignored and the list is only reloaded.
     */
    private void fileSort(int sortType) {
        updateListView();
    }
     
    /**
     * True only when the string has at least one dot and nothing else, so "." and ".." give true,
     * while "a." and "abc" give false.
     */
    private static Boolean allDot(String str) {
        String newStr = str.replaceAll("\\.", "");
        if (str.indexOf(".") != -1 && newStr.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * A read-only mount also counts as mounted; a null state counts as not mounted.
     */
    public static boolean internalCardMounted() {
        String storageStatus = Util.getPhoneStorageState();
        if (storageStatus != null
                && (storageStatus.equals(Environment.MEDIA_MOUNTED) || storageStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the text after the last dot, or null when there is no dot. For example, "a.tar.gz"
     * gives "gz", ".hidden" gives "hidden" and "file." gives an empty string.
     */
    public static String getFileExtendName(String fileName) {
        int end = fileName.lastIndexOf('.');
        if (end == -1) {
            return null;
        } else {
            return fileName.substring(end + 1);
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);
        
            // The name is read from the row's ViewHolder tag, so this works only with rows built
            // by FileListAdapter.
            String itemStr = ((FileListAdapter.ViewHolder) view.getTag()).filename.getText()
                    .toString();
            File file = new File(mCurrentDir, itemStr);
            
            if (file.isDirectory()) {
                mCurrentDir = new File(mCurrentDir.getPath() + "/" + itemStr); 
                updateListView();
                // A newly opened folder is scrolled back to its first row.
                getListView().setSelection(0);
            } else { 
                createFileDetailDlg(file).show();
            }
    }
      
    
    
    /**
     * Back moves up one folder per press until it reaches the storage root, and then the default
     * handling runs. With no folder set, because storage is missing, Back is always passed to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if(mCurrentDir == null){
                 return super.onKeyDown(keyCode, event);
            }
            String parentPath = mCurrentDir.getParentFile().getPath();
            String currentFileName = mCurrentDir.getName();
            // The folder above phoneStoragePath, e.g. "/mnt/sdcard" gives "/mnt". Back stops
            // going up once the parent would be that folder, so "/mnt/sdcard" is the highest
            // folder shown.
            String phoneSRootPath = new File(phoneStoragePath).getParent();
            if (!parentPath.equals(phoneSRootPath)) {
                mCurrentDir = new File(parentPath);
                updateListView();
               
                // Looks up the folder just left inside the parent's new listing, so the list lands
                // on that row. For example, leaving "/mnt/sdcard/Music/Rock" selects "Rock" in the
                // listing of "/mnt/sdcard/Music".
                int index = ((FileListAdapter)this.getListAdapter()).getItemIndex(currentFileName);
                getListView().setSelection(index);          
            } else { 
                ret = super.onKeyDown(keyCode, event);
            }
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }
        return ret;
    }
     

    /**
     * Builds a file: URI for each path that is not a folder and hands the whole list to
     * Util.doShare in one call. If the set holds only folders, or is empty, a toast is shown
     * instead.
     */
    public void uploadFileItem(Context mContext, HashSet<String> filePaths) {
    	ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (String filePathToUploadItem : filePaths) {
        	 File uploadFile = new File(filePathToUploadItem); 
        	if(!uploadFile.isDirectory() ) {   
        	Uri uri = Uri.fromFile(uploadFile); 
        		uriList.add(uri); 
        	} 
        }
        if(uriList != null && uriList.size() > 0 ) {
           Util.doShare(mContext, uriList);
        }else {
        	Toast.makeText(this, R.string.local_folder_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Folders go to recursive deletion, and files are deleted one at a time. A failed file delete
     * throws an exception that is caught at once, so the loop moves on to the next path without
     * any message. The list reloads once, after all paths are done.
     */
    public void deleteFileItem(Context mContext, HashSet<String> filePaths) {
        for (String filePathToDeleteItem : filePaths) {
            File dir = new File(filePathToDeleteItem);
            if(dir.isDirectory()) {
                deleteDirEx(dir);
            }else {
          try {
              	if (!dir.delete()) {
              		throw new Exception("Delete file fail, file path : " + dir.getPath());
            
                }
             }
              catch(Exception e){ 
               }
             }
        }
        updateListView();
    }

    /**
     * First tries to delete the folder as it is, which works when it is empty. Otherwise each
     * child is removed depth-first and the delete is tried again. If the folder can't be listed,
     * one more delete is tried, and the result of the last attempt is not checked.
     */
    private static void deleteDirEx(File dir) {
        if (dir.isDirectory()) {
            if (!dir.delete()) {  
                String[] child = dir.list();
                if (child != null) {
                    for (int i = 0; i < child.length; i++) {
                        deleteDirEx(new File(dir, child[i]));
                    }
                }else {
                    dir.delete();  
                }
                if (!dir.delete()) { 
                }
            }
        } else {  
            dir.delete(); 
        }
    } 

    public static Uri getImageUri(Context context, File file) {
       return getImageUri(context, file.getPath());
    }
    
    /**
     * Looks up a MediaStore image row whose DATA column equals this exact path, first on the
     * external volume and then on the internal one. It returns a content URI ending in the row id,
     * or null if neither volume has a match. Only the first matching row is used.
     */
    public static Uri getImageUri(Context context,String filePath) {
        
        Uri imageUri = Uri.parse("content://media/external/images/media");
        String queryStr; 
        
        // The path is placed inside a quoted SQL literal, so each single quote is doubled. For
        // example, "/a/b's.jpg" becomes DATA='/a/b''s.jpg'.
        if (filePath.contains("'")) {
            filePath = filePath.replace("'", "''");
        }        
        queryStr = MediaStore.Images.Media.DATA + "='" + filePath + "'";        
        
        Cursor cursor = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.Media._ID}, 
                queryStr, null, null);
        Uri retUri_internal = null;
        long imageId = -1;
        if ((cursor != null) && (cursor.getCount() != 0))  {
            cursor.moveToFirst();
            imageId = cursor.getLong(0);
            cursor.close();
            retUri_internal = Uri.parse("content://media/external/images/media/" + imageId);
            
        } else {
            if (cursor != null) {
                cursor.close();
            }
            imageUri = Uri.parse("content://media/internal/images/media");
            Cursor cursor_internal = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.Media._ID}, 
                    queryStr, null, null);
            if (cursor_internal != null && cursor_internal.getCount() != 0) {
                cursor_internal.moveToFirst();
                imageId = cursor_internal.getLong(0);
                cursor_internal.close();
                retUri_internal = Uri.parse("content://media/internal/images/media/" + imageId);
            }
        }
        
        return retUri_internal;
    }
    
    public static Uri getImageBucketId(Context context, File file) {
        
        Uri imageUri = Uri.parse("content://media/internal/images/media");
        String queryStr = MediaStore.Images.Media.DATA + "=?";
        Cursor cursor = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID}, 
                queryStr, new String[]{file.getPath()}, null);
        Uri retUri = null;
        long imageId = -1;
        String bucket_id = null;
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            imageId = cursor.getLong(0);
            bucket_id = cursor.getString(1);
            cursor.close();
            retUri = Uri.parse("content://media/internal/images/media/" + imageId + "?bucketId=" + bucket_id);
        }
        return retUri;
    }
    
    private void openFile(String docSelected) {
        
		Util.openFile(this, docSelected);
    }
    
    /**
     * Builds the detail view with the name, size and absolute path. The size is
     * FileInputStream.available() on a stream that was just opened, which for a regular file is
     * its byte count. If opening fails, the size text keeps its layout default and only a stack
     * trace is printed.
     */
    private View createFileDetailView(File detail) {
        View detailView = LayoutInflater.from(this).inflate(R.layout.file_detail_local,
                null);
        TextView nameTxt = (TextView) detailView.findViewById(R.id.detail_filename);
        TextView sizeTxt = (TextView) detailView.findViewById(R.id.detail_filesize);
        TextView pathTxt = (TextView) detailView
                .findViewById(R.id.detail_ocal_file_position);
        // 文件名
        nameTxt.setText(detail.getName());
        // 文件大小
        try { 
            FileInputStream fis = new FileInputStream(detail.getAbsolutePath());
            sizeTxt.setText(Util.convertFileSize(fis.available()));
            fis.close();
        } catch (FileNotFoundException e1) { 
            e1.printStackTrace();
        } catch (IOException e) { 
            e.printStackTrace();
        }
       
        pathTxt.setText(detail.getAbsolutePath());            
        return detailView;
        
    }
    
    /**
     * Returns the builder without showing it, and the caller shows it. The path is captured as a
     * final local so the Open button's listener can pass it to openFile; Cancel only dismisses the
     * dialog.
     */
    private AlertDialog.Builder createFileDetailDlg(File detail) {
        View detailView = createFileDetailView(detail);
        final String path = detail.getAbsolutePath();
        AlertDialog.Builder detailDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.title_detail).setView(detailView);
        detailDialog.setPositiveButton(R.string.local_file_open,
                new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openFile(path);
                    }
                });
        detailDialog.setNegativeButton(R.string.cancel, null);
        return detailDialog;
    }

    /**
     * Keeps two path sets for each action mode, both replaced in onCreateActionMode. The custom
     * bar view and its select-all toggler are inflated on the first mode only and reused by later
     * ones.
     */
    private class SelectModeCallback implements AbsListView.MultiChoiceModeListener { 
        private TextView mSelectedConvCount;
        private View mMultiSelectActionBarView;
        private ImageView mSelectToggler;
        private HashSet<String> mSelectedFilePaths;
        private HashSet<String> mCheckedPaths;
        /**
         * In modal choice mode, each setItemChecked call also reaches onItemCheckedStateChanged,
         * so the path sets and the counter follow along; invalidateViews then redraws the rows.
         */
        private void clearSelect() {
            int count = getListView().getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                getListView().setItemChecked(i, false);
            }
            getListView().invalidateViews();
        } 
        private void allSelect() { 
            int count = getListView().getAdapter().getCount();
            for (int i = 0; i < count; i++) {
                getListView().setItemChecked(i, true);
            }
            getListView().invalidateViews();
        }  
        
        @Override  
        public boolean onCreateActionMode(ActionMode mode, Menu menu) { 
            getMenuInflater().inflate(R.menu.localapklist_multi_select_menu, menu);
            // Fresh sets are made for every new mode, so paths from an earlier selection don't
            // carry over.
            mSelectedFilePaths = new HashSet<String>();
            mCheckedPaths = new HashSet<String>();
            if (mMultiSelectActionBarView == null) { 
                mMultiSelectActionBarView = LayoutInflater.from(LocalPhoneManager.this).inflate( 
                        R.layout.localapklist_list_multi_select_actionbar, null);
                mSelectToggler = (ImageView) mMultiSelectActionBarView.findViewById(R.id.toggler);
                 // The toggler icon is chosen here only the first time; after that
                 // onItemCheckedStateChanged keeps it in step with the selection.
                 if (hasSelectAll()) {
                     mSelectToggler.setImageResource(R.drawable.actionmode_button_cancel_selectall_bk);
                 }else {
                     mSelectToggler.setImageResource(R.drawable.actionmode_button_selectall_bk);
                 }
                if (mSelectToggler != null) {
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
            mSelectedConvCount = (TextView) mMultiSelectActionBarView.findViewById(R.id.selected_conv_count);
            // Shows how many rows are checked at the moment the mode starts.
            mSelectedConvCount.setText(getListView().getCheckedItemCount() + "");
      
            mode.setCustomView(mMultiSelectActionBarView);
            return true;
          } 
        
        @Override 
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true; 
          } 
 
        @Override 
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each clicked item is shown as an action at all times. The method returns true for
            // every item, marking the click as handled.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          switch (item.getItemId()) { 
          case R.id.file_upload: 
              // Sharing uses the set that holds files only, so checked folders are left out.
              uploadFileItem(LocalPhoneManager.this,mSelectedFilePaths);
            break; 
          case R.id.file_delete:
              mSelectToggler.setImageResource(R.drawable.button_delete_normal);
              // The mode ends before the confirmation dialog appears. The path set is still
              // readable afterwards because onDestroyActionMode does not clear it.
              mode.finish();  
              if (mCheckedPaths != null && mCheckedPaths.size() > 0) {
                  // The message counts both files and folders, and deletion runs only if OK is
                  // pressed.
                  String msg = getResources().getQuantityString(R.plurals.delete_files, mCheckedPaths.size(),
                          mCheckedPaths.size());
                  View detailView = LayoutInflater.from(LocalPhoneManager.this).inflate(
                          R.layout.file_delete_diag, null);  
                  TextView msgTxt = (TextView) detailView.findViewById(R.id.diag_delete);
                  msgTxt.setText(msg);
                  new AlertDialog.Builder(LocalPhoneManager.this, AlertDialog.THEME_HOLO_LIGHT)
                          .setTitle(R.string.delete)
                          .setView(detailView)
                          .setIcon(android.R.drawable.ic_dialog_alert)
                          .setPositiveButton(android.R.string.ok,
                              new DialogInterface.OnClickListener() {

                                  public void onClick(DialogInterface dialog, int whichButton) {
                                      if (mCheckedPaths.size() > 0) {
                                          deleteFileItem(LocalPhoneManager.this,mCheckedPaths);
                                      }
                                  }
                          })
                              .setNegativeButton(android.R.string.cancel, null).show();
              }    
            break; 
          default:   
            break; 
          } 
          return true; 
        } 
        
        @Override   
        public void onItemCheckedStateChanged(ActionMode mode,
            int position, long id, boolean checked) {   
            ListView listView = getListView(); 
			final FileListAdapter checkedAdapter = (FileListAdapter) listView.getAdapter();
        // Paths are built from the directory shown when the box was ticked. mSelectedFilePaths
        // takes files only and feeds sharing. mCheckedPaths takes files and folders and
        // feeds deletion. Being sets, a repeated check event for the same row adds nothing twice.
        final String filePathSelected = mCurrentDir + "/" + checkedAdapter.getItem(position);       
            if(checked){ 
            	File checkedFile = new File(filePathSelected);
            	if(!checkedFile.isDirectory()){
                mSelectedFilePaths.add(filePathSelected);    
            	}
                mCheckedPaths.add(filePathSelected);
            }else {
                mSelectedFilePaths.remove(filePathSelected);
                mCheckedPaths.remove(filePathSelected);
            } 
            // The toggler switches between select-all and cancel-all icons depending on whether
            // every row is now checked.
            if (hasSelectAll()) {
                mSelectToggler.setImageResource(R.drawable.actionmode_button_cancel_selectall_bk);
            }else {
                mSelectToggler.setImageResource(R.drawable.actionmode_button_selectall_bk);
            }
            mSelectedConvCount.setText(listView.getCheckedItemCount() + "");
        } 
     
        @Override 
        public void onDestroyActionMode(ActionMode mode) { 
            // Only logs; the path sets are kept until the next mode replaces them.
            Log.w("EditRefusalSMS","onDestroyActionMode");
        } 

        /**
         * True when the checked count equals the row count. An empty list gives 0 equal to 0, so
         * it also counts as all selected.
         */
        private boolean hasSelectAll() {
            return (allFileList.getCheckedItemCount() == allFileList.getCount()) ? true : false;
        }
        
      }
    
    }
