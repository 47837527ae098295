/*
 * Hosts MainFragment after configuring BleManager with logging, at most 7 connections and a 5000
 * ms operation timeout. A back press calls exit, which needs two presses within 2000 ms. The
 * second press disconnects all devices, destroys BleManager and finishes every activity in the
 * task's affinity.
 */
package com.solrovio.solrovio.ui;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.solrovio.solrovio.R;
import com.solrovio.solrovio.SingleBaseActivity;
import com.solrovio.solrovio.util.ToastUtil;
import com.clj.fastble.BleManager;

public class MainActivity extends SingleBaseActivity {

    private long mPressedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setControlTitleShow(false);
        // 初始化
        BleManager.getInstance().enableLog(true)
                .setMaxConnectCount(7)
                .setOperateTimeout(5000);
    }

    @Override
    protected Fragment createFragment() {
        return MainFragment.newInstance();
    }

    private void exit() {
        long currentTimeMillis = System.currentTimeMillis();
        // mPressedTime starts at 0, so the first press always warns. For example, presses at 0 and
        // 1500 ms exit, but a second press at 2500 ms only warns again and restarts the window.
        if ((currentTimeMillis - this.mPressedTime) < 2000) {
            BleManager.getInstance().disconnectAllDevice();
            BleManager.getInstance().destroy();
            ActivityCompat.finishAffinity(this);
            return;
        }

        this.mPressedTime = currentTimeMillis;
        ToastUtil.showWarning(this, getString(R.string.finish_app));
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected boolean useBackPressed() {
        return false;
    }
}
