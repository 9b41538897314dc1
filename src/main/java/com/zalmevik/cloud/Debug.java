/*
 * Shows a screen of six check boxes and copies each one's checked state into a matching static
 * flag on Utility. onCreate inflates the layout, looks up the boxes and registers this activity as
 * the one listener for all six. onCheckedChanged then routes each toggle by view id to its flag.
 */
package com.zalmevik.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Settings screen for enabling or disabling each log level in {@link Utility}.
 */
public class Debug extends Activity implements CompoundButton.OnCheckedChangeListener {

    private CheckBox mEnableDebugV;
    private CheckBox mEnableDebugD;
    private CheckBox mEnableDebugI;
    private CheckBox mEnableDebugW;
    private CheckBox mEnableDebugE;
    private CheckBox mEnableDebugC;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug);

        mEnableDebugV = (CheckBox) findViewById(R.id.debug_v);
        mEnableDebugD = (CheckBox) findViewById(R.id.debug_d);
        mEnableDebugI = (CheckBox) findViewById(R.id.debug_i);
        mEnableDebugW = (CheckBox) findViewById(R.id.debug_w);
        mEnableDebugE = (CheckBox) findViewById(R.id.debug_e);
        mEnableDebugC = (CheckBox) findViewById(R.id.debug_c);

        // Registering the listeners is the last step of onCreate; it never reads the flags back,
        // so each box first shows the state set in the layout, and a flag changes only when its
        // box is toggled.
        mEnableDebugV.setOnCheckedChangeListener(this);
        mEnableDebugD.setOnCheckedChangeListener(this);
        mEnableDebugI.setOnCheckedChangeListener(this);
        mEnableDebugW.setOnCheckedChangeListener(this);
        mEnableDebugE.setOnCheckedChangeListener(this);
        mEnableDebugC.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ids not listed fall through the switch and change no flag.
        switch (buttonView.getId()) {
            case R.id.debug_v:
                Utility.v = isChecked;
                break;
            case R.id.debug_d:
                Utility.d = isChecked;
                break;
            case R.id.debug_i:
                Utility.i = isChecked;
                break;
            case R.id.debug_w:
                Utility.w = isChecked;
                break;
            case R.id.debug_e:
                Utility.e = isChecked;
                break;
            case R.id.debug_c:
                Utility.c = isChecked;
                break;
        }
    }
}
