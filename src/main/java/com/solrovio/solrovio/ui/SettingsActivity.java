/*
 * Hosts SettingsFragment in the single-fragment base activity, with the app name as toolbar title,
 * the control title shown, the settings title hidden and back presses handled as in
 * OperationActivity.
 */
package com.solrovio.solrovio.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.solrovio.solrovio.R;
import com.solrovio.solrovio.SingleBaseActivity;

/**
 * Desc:Application Settings页面
 */
public class SettingsActivity extends SingleBaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set app title text
        setToolbarTitle(R.string.app_name);
        setSettingTitleShow(false);
        setControlTitleShow(true);
    }

    @Override
    protected Fragment createFragment() {
        return SettingsFragment.newInstance();
    }

    @Override
    protected boolean useBackPressed() {
        return true;
    }
}
