/*
 * Hosts the screen for one connected device: createFragment reads the "connectDevice" extra sent
 * by MainFragment and hands it to OperationFragment, with the settings title shown, the control
 * title hidden and back presses handled.
 */
package com.solrovio.solrovio.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.solrovio.solrovio.SingleBaseActivity;
import com.clj.fastble.data.BleDevice;

/**
 * 操作蓝牙页面
 */
public class OperationActivity extends SingleBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSettingTitleShow(true);
        setControlTitleShow(false);
    }

    @Override
    protected Fragment createFragment() {
        BleDevice bleDevice = getIntent().getParcelableExtra("connectDevice");
        return OperationFragment.newInstance(bleDevice);
    }

    @Override
    protected boolean useBackPressed() {
        return true;
    }
}
