/*
 * Hosts the agreement screen, titled with the custom_agree string, with the control and setting
 * titles hidden and CustomeFragment as its content.
 */
package com.solrovio.solrovio.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solrovio.solrovio.R;
import com.solrovio.solrovio.SingleBaseActivity;

public class CustomAgreeActivity extends SingleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.custom_agree);
        setControlTitleShow(false);
        setSettingTitleShow(false);
    }

    @Override
    protected Fragment createFragment() {
        return CustomeFragment.newInstance();
    }

    @Override
    protected boolean useBackPressed() {
        return false;
    }
}
