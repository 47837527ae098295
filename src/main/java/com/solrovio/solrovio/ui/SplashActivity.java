package com.solrovio.solrovio.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.solrovio.solrovio.R;
import com.solrovio.solrovio.util.SharepreferenceUtil;
import com.solrovio.solrovio.util.Utils;

/**
 * Full-screen splash activity that hides the system UI and then opens
 * the lock screen or the agreement screen.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Some older devices needs a small delay between UI widget updates
     * and a change of the status and navigation bar.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * One handler queues the hide, system-bar and login runnables, so each removeCallbacks cancels
     * only its own pending run.
     */
    private final Handler mHideHandler = new Handler();
    private View mContentView;
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // These flags hide the status and navigation bars with sticky immersive mode. They run
            // UI_ANIMATION_DELAY (300 ms) after the action bar is hidden.
            mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    };
    private final Runnable mShowPart2Runnable = new Runnable() {

        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };

    private String old_version;
    private String new_version;

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mLoginRunnable = new Runnable() {
        @Override
        public void run() {
            // A stored version equal to the running one goes to the lock screen in login mode
            // (type 3). Any other value, including the "1.0" default when nothing is stored, opens
            // the agreement screen first.
            if (old_version.equals(new_version)) {
                Intent intent = new Intent(SplashActivity.this,ShowLockActivity.class);
                intent.putExtra("type", 3);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(SplashActivity.this,CustomAgreeActivity.class);
                startActivity(intent);
                finish();
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mContentView = findViewById(R.id.fullscreen_content);

        TextView textView = findViewById(R.id.bottom_version);

        old_version = (String) SharepreferenceUtil.get(SplashActivity.this,"version","1.0");

        new_version = Utils.getAppInfo(this);

        textView.setText(getString(R.string.app_version,new_version));

        delayedHide();
        // The next screen opens after AUTO_HIDE_DELAY_MILLIS, 3000 ms, and this activity finishes
        // either way.
        delayedLogin(AUTO_HIDE_DELAY_MILLIS);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() after the activity has been created.
        delayedHide();
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash (back) before the delay ends opens no next screen.
        mHideHandler.removeCallbacks(mLoginRunnable);
        super.onDestroy();
    }

    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Schedules an immediate call to hide(), canceling any
     * previously scheduled calls.
     */
    private void delayedHide() {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, 0);
    }
    /**
     * Schedules the move to the next screen after the given delay.
     */
    private void delayedLogin(int delayMillis) {
        // Cancelling first keeps a repeated call from opening the next screen twice.
        mHideHandler.removeCallbacks(mLoginRunnable);
        mHideHandler.postDelayed(mLoginRunnable, delayMillis);
    }
}
