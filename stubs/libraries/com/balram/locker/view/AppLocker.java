/* Stand-in for the AppLocker of the locker library (com.balram.locker.view), which no registry serves: hands out the app's AppLock. */
package com.balram.locker.view;

import android.app.Application;

/**
 * Holds the app lock once the application enables it.
 */
public class AppLocker {
    private static final AppLocker INSTANCE = new AppLocker();
    private AppLock appLock;

    private AppLocker() {
    }

    public static AppLocker getInstance() {
        return INSTANCE;
    }

    public void enableAppLock(Application app) {
        appLock = new AppLock(app);
    }

    public AppLock getAppLock() {
        return appLock;
    }
}
