/*
 * Shows the local-space category buttons and opens the matching on-device browser activity when
 * one is tapped. onAttach stores the host activity as the context, and onCreateView inflates the
 * layout and gives all seven buttons the same click listener. That listener picks the target
 * activity from the clicked view's id. No data is loaded here; each opened activity does its own
 * listing.
 */
package com.zalmevik.cloud.space;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.local.CategorySearchFileActivity;
import com.zalmevik.cloud.space.local.HisenseLocalAll;
import com.zalmevik.cloud.space.local.LocalNotesListManager;
import com.zalmevik.cloud.space.local.LocalVideoList;
import com.zalmevik.cloud.space.local.app.LocalGallery;
import com.zalmevik.cloud.space.local.music.AlbumBrowserActivity;

public class LocalSpaceFragment extends Fragment {
	public static String TAG = "CloudSpaceFragment";

	Button mLocalImageBtn;
	Button mLocalVideoBtn;
	Button mLocalMusicBtn;
	Button mLocalDocBtn;
	Button mLocalApplicationBtn;
	Button mLocalAllBtn;
	Button mLocalNotesBtn;
	private View mView;
	private Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("EidtFragment--->onCreate");
		super.onCreate(savedInstanceState);
	}

	 @Override
	    public void onAttach(Activity a) {
	        super.onAttach(a);

	        // The stored activity is the context for every intent the click listener builds.
	        mContext = a;
	    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("EidtFragment--->onCreateView");
		mView = inflater.inflate(R.layout.local_file_list, container, false);
		mLocalImageBtn = (Button)mView.findViewById(R.id.local_image_btn);
		mLocalImageBtn.setOnClickListener(onClickListener);
		mLocalApplicationBtn = (Button)mView.findViewById(R.id.local_application_btn);
		mLocalApplicationBtn.setOnClickListener(onClickListener);
		mLocalVideoBtn = (Button)mView.findViewById(R.id.local_video_btn);
		mLocalVideoBtn.setOnClickListener(onClickListener);
		mLocalMusicBtn = (Button)mView.findViewById(R.id.local_music_btn);
		mLocalMusicBtn.setOnClickListener(onClickListener);
		mLocalDocBtn = (Button)mView.findViewById(R.id.local_doc_btn);
		mLocalDocBtn.setOnClickListener(onClickListener);
		mLocalAllBtn = (Button)mView.findViewById(R.id.local_tf_all);
		mLocalAllBtn.setOnClickListener(onClickListener);
		mLocalNotesBtn = (Button)mView.findViewById(R.id.local_notes_btn);
		mLocalNotesBtn.setOnClickListener(onClickListener);
		return mView;
	}

	@Override
	public void onStop() {
		System.out.println("EidtFragment--->onStop");
		super.onStop();
	}
	/**
	 * Every button uses this listener. Each recognised id starts exactly one activity, and the
	 * application and document buttons share one search activity that they set apart with an
	 * extra.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
        	 Intent intent = new Intent();
        	// The intent is created before the switch; for an id that matches no case it is never
        	// started.
        	switch (v.getId()){
        	case R.id.local_video_btn:
        		intent.setClass(mContext, LocalVideoList.class);
        		startActivity(intent);
        		break;
        	case R.id.local_image_btn:
        		intent.setClass(mContext, LocalGallery.class);
        		startActivity(intent);
        		break;
        	case R.id.local_music_btn:
        		intent.setClass(mContext, AlbumBrowserActivity.class);
        		startActivity(intent);
        		break;
        	case R.id.local_application_btn:
        		intent.setClass(mContext, CategorySearchFileActivity.class);
        		// The "type" extra makes CategorySearchFileActivity list applications, while the
        		// document button passes "doc" instead.
        		intent.putExtra("type", "application");
	    		startActivity(intent);
        		break;
        	case R.id.local_doc_btn:
        		intent.setClass(mContext, CategorySearchFileActivity.class);
        		intent.putExtra("type", "doc");
	    		startActivity(intent);
        		break;
        	case R.id.local_tf_all:
        		intent.setClass(mContext, HisenseLocalAll.class);
        		startActivity(intent);
        		break;
        	case R.id.local_notes_btn:
        		intent.setClass(mContext, LocalNotesListManager.class);
    			startActivity(intent);
        		break;
        		// Clicks from any other view are ignored.
        		default:
        			break;
        	}
        	}
        };
}
