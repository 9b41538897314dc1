/*
 * Local-files menu screen with four buttons that open the video list, the gallery, the album
 * browser and the APK list. It also builds an upload-status monitor on the shared Controller. The
 * monitor's callback reacts only to status 2 for the upload whose id matches gID.
 */
package com.zalmevik.cloud.space.local;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.space.local.app.LocalGallery;
import com.zalmevik.cloud.space.local.music.AlbumBrowserActivity;

public class LocalFileManager extends Activity implements View.OnClickListener {
    public static String TAG = "Cloud";
    
    Button mLocalImageBtn;
    Button mLocalApplicationBtn;
    Button mLocalVideoBtn;
    Button mLocalMusicBtn;
    
    int gID = 0;
    String sourceURL = "/mnt/sdcard/video.rmvb";
    String remoteURL = "/home/sample/video/video.rmvb";
    CommandFileUploadMonitor mUploadMonitor = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_file_list);
        
        Log.e(TAG, "hi man welcom to ics 4.0");
        
        //here we register common listener for user interactive operation
        //image button
        mLocalImageBtn = (Button)findViewById(R.id.local_image_btn);
        mLocalImageBtn.setOnClickListener(this);
        
        //application button
        mLocalApplicationBtn = (Button)findViewById(R.id.local_application_btn);
        mLocalApplicationBtn.setOnClickListener(this);
        
        //video button
        mLocalVideoBtn = (Button)findViewById(R.id.local_video_btn);
        mLocalVideoBtn.setOnClickListener(this);
        
        //music button
        mLocalMusicBtn = (Button)findViewById(R.id.local_music_btn);
        mLocalMusicBtn.setOnClickListener(this);
        
        // The monitor is an inner class, so it keeps a reference to this activity as well as to
        // the Controller it is built on.
        mUploadMonitor = new CommandFileUploadMonitor(Controller.instance());
    }
    
  //here we override onClick() for user interactive operation
    @Override
    public void onClick(final View v) {
        // There is no default branch, so clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.local_video_btn:
                Intent intent = new Intent();
                intent.setClass(LocalFileManager.this, LocalVideoList.class);
                startActivity(intent);
                break;
            case R.id.local_image_btn:
                // The toast is shown first, then the gallery activity is started.
                Toast.makeText(LocalFileManager.this, R.string.local_image, Toast.LENGTH_LONG).show();
                Intent intent1 = new Intent();
                intent1.setClass(LocalFileManager.this, LocalGallery.class);
                startActivity(intent1);
                break;
            case R.id.local_music_btn:
                Intent intent2 = new Intent();
                intent2.setClass(LocalFileManager.this, AlbumBrowserActivity.class);
                startActivity(intent2);
                break;
            case R.id.local_application_btn:
                Intent intent3 = new Intent();
                intent3.setClass(LocalFileManager.this, LocalApklistManager.class);
                startActivity(intent3);
                break;
        }
    }
    
    /**
     * Extends an inner class of Controller, so building it needs an enclosing Controller instance.
     */
    public class CommandFileUploadMonitor extends Controller.MonitorCommandFileUpload {  
        public CommandFileUploadMonitor(Controller mController) {  
            // Qualified superclass constructor call: mController becomes the enclosing instance
            // for the inherited Controller.MonitorCommandFileUpload part.
            mController.super();  
        } 
        @Override
        public void onStatusChanged(int id, int newStatus) {
           Log.w("onStatusChanged","id=="+id);
            // status 2 marks a finished upload
            if (gID == id && newStatus == 2) {
                isSuccess();
            }
       }     
    }

}
