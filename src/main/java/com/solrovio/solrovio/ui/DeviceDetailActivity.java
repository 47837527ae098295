/*
 * Shows the details of one BLE device, taken as a BleDevice parcelable from the launching intent's
 * "BleDevice" extra. That device is passed to DeviceDetailFragment, and both the setting and
 * control titles are shown.
 */
package com.solrovio.solrovio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.solrovio.solrovio.SingleBaseActivity;
import com.clj.fastble.data.BleDevice;

public class DeviceDetailActivity extends SingleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSettingTitleShow(true);
        setControlTitleShow(true);
    }

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        BleDevice mdevice = intent.getParcelableExtra("BleDevice");
        return DeviceDetailFragment.newInstance(mdevice);
    }

    @Override
    protected boolean useBackPressed() {
        return true;
    }
}
