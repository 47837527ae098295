/*
 * Builds a shared screen around one fragment: a toolbar with its own title view, left and right
 * title labels, and a version line at the bottom. onCreate inflates the layout, looks up these
 * views, configures the toolbar from the subclass's useBackPressed answer, then adds the
 * createFragment result to the container only when the container is empty. Subclasses use the
 * protected setters to set the title and show or hide the side labels; tapping the right label
 * opens SettingsActivity.
 */
package com.solrovio.solrovio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solrovio.solrovio.local.views.LocaleTextView;
import com.solrovio.solrovio.ui.SettingsActivity;
import com.solrovio.solrovio.util.Utils;

public abstract class SingleBaseActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private AppCompatTextView mToolbarTitle;
    private TextView mBottomVersion;
    private LocaleTextView mRightTitle;
    private LocaleTextView mLeftTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_base);

        // These lookups need setContentView to have run first; otherwise each returns null and the
        // later calls on these views throw NullPointerException.
        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);
        mLeftTitle = findViewById(R.id.title_left);
        mRightTitle = findViewById(R.id.title_right);
        mBottomVersion = findViewById(R.id.bottom_version);
        mBottomVersion.setText(getString(R.string.app_version, Utils.getAppInfo(this)));
        // initToolBar calls the abstract useBackPressed during onCreate, so subclasses must answer
        // it without relying on fields they set after super.onCreate.
        initToolBar();
        initFragment();
        mRightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SingleBaseActivity.this, SettingsActivity.class);
                startActivity(intent);

            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space, so the views around it keep their
     * positions when it is hidden.
     */
    protected void setSettingTitleShow(boolean isShow) {

        if (isShow) {
            mRightTitle.setVisibility(View.VISIBLE);
        } else {
            mRightTitle.setVisibility(View.INVISIBLE);
        }
    }

    protected void setControlTitleShow(boolean isShow) {

        if (isShow) {
            mLeftTitle.setVisibility(View.VISIBLE);
        } else {
            mLeftTitle.setVisibility(View.INVISIBLE);
        }
    }

    protected void setToolbarTitle(int resId) {
        mToolbarTitle.setText(getString(resId));
    }

    protected void setToolbarTitle(String title) {
        mToolbarTitle.setText(title);
    }

    private void initToolBar() {
        setSupportActionBar(mToolbar);
        // The toolbar's built-in title is turned off because the title is shown in the separate
        // toolbar_title view that setToolbarTitle fills.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (useBackPressed()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    private void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Log.e("TAG", "initFragment: " + fm.toString());
        int res = R.id.fragment_container;
        Fragment fragment = fm.findFragmentById(res);

        // After recreation, such as a rotation, the FragmentManager has already restored the
        // fragment into the container; adding only when none is found avoids a second copy.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction()
                    .add(res, fragment)
                    .commit();
        }
        Log.e("TAG", "initFragment: " + fragment.toString());
    }

    /**
     * Called at most once per onCreate, and only when the container holds no fragment.
     */
    protected abstract Fragment createFragment();

    protected abstract boolean useBackPressed();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is shown only when useBackPressed returned true; tapping it finishes the
        // activity through onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Skips super and just finishes, so back closes the screen directly instead of going through
     * the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
