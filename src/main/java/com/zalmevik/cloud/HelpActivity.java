/*
 * Shows the help layout under an action bar whose background is decoded from a drawable, and hands
 * a tap on the layout with id baidu to Util.openBaiduUrl.
 */
package com.zalmevik.cloud;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zalmevik.cloud.space.server.Util;

public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        ActionBar actionBar = getActionBar();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_for_title_bg);
        BitmapDrawable background = new BitmapDrawable(bitmap);
        // getActionBar returns null when the window has no action bar, so the background is
        // applied only when one exists; the layout is set either way.
        if(actionBar != null)
            actionBar.setBackgroundDrawable(background);
        setContentView(R.layout.help_layout);
        LinearLayout baiduLayout = (LinearLayout)findViewById(R.id.baidu);
        baiduLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Util.openBaiduUrl(HelpActivity.this);
            }
        });
    }
}
