/*
 * Sets up app-wide services once per process start, in order: the app lock, the BleManager
 * singleton bound to this application, then the saved locale.
 */
package com.solrovio.solrovio;

import android.app.Application;

import com.balram.locker.view.AppLocker;
import com.solrovio.solrovio.util.LocaleUtils;
import com.clj.fastble.BleManager;

public class BLEApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AppLocker.getInstance().enableAppLock(this);

        BleManager.getInstance().init(this);

        LocaleUtils.initLocale(this);

    }
}
