/*
 * Shows the common settings layout under an action bar whose up arrow acts as back, and keeps the
 * window fullscreen both at creation and after every configuration change.
 */
package cn.garlavik.aq.module.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;

/**
 * 通用设置界面
 */
public class CommonSettingsActivity extends BaseActivity {

    /**
     * Must run after setContentView, since it uses the action bar that setup provides.
     */
    private void initToolbar() {
        ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.menu_common_settings);
        setLayoutNoLimits(getResources().getConfiguration());
    }

    /**
     * Sets FLAG_FULLSCREEN on the window whatever the new configuration is.
     */
    private void setLayoutNoLimits(Configuration newConfig) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applied again because a configuration change does not recreate this screen here, so the
        // flag is set once more on the live window.
        setLayoutNoLimits(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_settings);
        initToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow does the same as the back key; every other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
