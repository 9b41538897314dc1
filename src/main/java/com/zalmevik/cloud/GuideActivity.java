/*
 * Runs the swipeable first-launch guide: five inflated pages are shown in a ViewPager, a row of
 * five indicator images tracks the selected page, and a start button on the last page opens Login.
 * Pressing start also writes false under the first-launch key and closes the guide, so it is a
 * one-way exit. The back key instead hands off to Util.exitApp.
 */
package com.zalmevik.cloud;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zalmevik.cloud.login.Login;
import com.zalmevik.cloud.space.server.Util;

import java.util.ArrayList;

public class GuideActivity extends Activity {

    private ViewPager mViewPager;
    
    private ImageView mPage0;
    private ImageView mPage1;
    private ImageView mPage2;
    private ImageView mPage3;
    private ImageView mPage4;
    
    /**
     * The editor is taken once in onCreate from the same preferences object and reused by the
     * start button's click handler.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences preference; 
    
    private ImageView startButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	 // Window features must be requested before any content is set, so this runs ahead of
    	 // setContentView.
    	 requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Same file and key as HiCloud.setIsFirstLaunch and getIsFirstLaunch. A missing key reads as
        // true.
        preference = getSharedPreferences("firstlaunch", MODE_PRIVATE);
        editor = preference.edit();
        setContentView(R.layout.guide);
        mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mPage0 = (ImageView) findViewById(R.id.page0);
        mPage1 = (ImageView) findViewById(R.id.page1);
        mPage2 = (ImageView) findViewById(R.id.page2);
        mPage3 = (ImageView) findViewById(R.id.page3);
        mPage4 = (ImageView) findViewById(R.id.page4);
        
        LayoutInflater lf = LayoutInflater.from(this);
        // Pages are inflated without a parent and given to the adapter in list order, so position
        // 0 is guide_bg1 and position 4 is the last page, which holds the start button.
        View page1 = lf.inflate(R.layout.guide_bg1, null);
        View page2 = lf.inflate(R.layout.guide_bg2, null);
        View page3 = lf.inflate(R.layout.guide_bg3, null);
        View page4 = lf.inflate(R.layout.guide_bg4, null);
        View page5 = lf.inflate(R.layout.guide_bg_lastpage, null);
        startButton = (ImageView) page5.findViewById(R.id.whats_new_start_btn);
        startButton.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Login is started before the flag is committed and the guide is finished; commit
				// writes synchronously, so the false value is stored by the time finish runs.
				Intent in  = new Intent(GuideActivity.this,Login.class);
				GuideActivity.this.startActivity(in);
				editor.putBoolean("first", false);
	            editor.commit();
	            GuideActivity.this.finish();
			}
		});
        
        ArrayList<View> pages = new ArrayList<View>();
        pages.add(page1);
        pages.add(page2);
        pages.add(page3);
        pages.add(page4);
        pages.add(page5);
        
        // One title per page, in the same order as pages, handed to MyPagerAdapter along with
        // them.
        ArrayList<String> titles = new ArrayList<String>();
        titles.add("tab1");
        titles.add("tab2");
        titles.add("tab3");
        titles.add("tab4");
        titles.add("tab5");
        
        MyPagerAdapter pa = new MyPagerAdapter(pages, titles);
        mViewPager.setAdapter(pa);
    }
    
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int page) {
        	// Each case marks only the indicator at the selected position with page_now and resets
        	// the other four to page; for example, selecting position 2 lights mPage2. A position
        	// outside 0 to 4 leaves all five images unchanged. This runs only when the page
        	// changes, so before the first swipe the indicators show whatever the layout sets.
        	switch(page){
        	
        	case 0:
        		mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
        		mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage4.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		break;
        	case 1:
        		mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
        		mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage4.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		break;
        	case 2:
        		mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
        		mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage4.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		break;
        	case 3:
        		mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
        		mPage4.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		break;
        	case 4: 
        		mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage2.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage3.setImageDrawable(getResources().getDrawable(R.drawable.page));
        		mPage4.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
        		break;
        	}
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the back press, so the default handling does not also finish the
        // activity; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            Util.exitApp(GuideActivity.this);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
