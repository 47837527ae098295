package com.solrovio.solrovio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.balram.locker.view.AppLock;
import com.balram.locker.view.AppLocker;
import com.solrovio.solrovio.AppHost;
import com.solrovio.solrovio.R;
import com.solrovio.solrovio.util.LocaleUtils;
import com.solrovio.solrovio.util.SharepreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppHost {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The application enables the lock and applies the saved language; the splash shows the version,
     * then opens the agreement on a first run. */
    @Test
    public void firstLaunchShowsVersionThenAgreement() throws Exception {
        // French saved by an earlier run; the application starts again as a new process would.
        LocaleUtils.saveLocale(app, 2);
        AppLock earlier = AppLocker.getInstance().getAppLock();
        app.onCreate();
        assertNotNull(AppLocker.getInstance().getAppLock());
        assertNotSame(earlier, AppLocker.getInstance().getAppLock());

        Activity splash = launch(SplashActivity.class, new Intent());
        assertEquals("Version 1.1", ((TextView) splash.findViewById(R.id.bottom_version)).getText().toString());
        advance(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        advance(100);
        Activity agree = follow(splash);
        assertTrue(agree instanceof CustomAgreeActivity);
        assertTrue(splash.isFinishing());
        assertEquals("Conditions d'utilisation",
                ((TextView) agree.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /** Agreeing stores the version and opens MainActivity; the next launch goes to the lock screen, type 3. */
    @Test
    public void agreeingOpensMainAndNextLaunchSkipsAgreement() throws Exception {
        Activity agree = launch(CustomAgreeActivity.class, new Intent());
        WebView webView = agree.findViewById(R.id.webView);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        agree.findViewById(R.id.agree_button).performClick();
        assertEquals("1.1", SharepreferenceUtil.get(app, "version", "1.0"));
        assertTrue(follow(agree) instanceof MainActivity);
        assertTrue(agree.isFinishing());

        Activity splash = launch(SplashActivity.class, new Intent());
        advance(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ShowLockActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("type", -1));
    }

    /** Back on the splash within the 3 s leaves the app: no next screen opens after it. */
    @Test
    public void backOnSplashOpensNothingLater() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        advance(3000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** Agreement page by the saved language index: 1 Spanish, 2 French. */
    @Test
    public void agreementPageFollowsSavedLanguage() {
        String[] pages = {"index_es.html", "index_fr.html"};
        for (int index = 1; index <= 2; index++) {
            LocaleUtils.saveLocale(app, index);
            WebView webView = launch(CustomAgreeActivity.class, new Intent()).findViewById(R.id.webView);
            assertEquals("file:///android_asset/" + pages[index - 1], shadowOf(webView).getLastLoadedUrl());
        }
    }
}
