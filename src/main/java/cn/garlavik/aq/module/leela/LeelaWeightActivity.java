/*
 * Hosts three tabbed weight lists (recommended, official, recent) in a ViewPager. The activity
 * finishes with a weight file path as its result, either from a list row or from a file chosen in
 * the system picker. The tabs and the pager are linked both ways by listeners. Landscape hides the
 * status bar by setting the fullscreen flag, checked at start and on each configuration change.
 * Destroying the activity pauses every weight download and removes its listener.
 */
package cn.garlavik.aq.module.leela;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.util.NetworkUtil;
import cn.garlavik.lib.base.util.UriUtil;
import cn.garlavik.lib.base.util.toast.ToastUtil;

import com.google.android.material.tabs.TabLayout;

/**
 * Leela Zero weight activity
 */
public class LeelaWeightActivity extends BaseActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private WeightPagerAdapter pagerAdapter;

    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.leela_weight);

        pagerAdapter = new WeightPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);
        // Keeps the other two pages alive offscreen (a count of 3 minus 1), so switching tabs does
        // not tear down their fragments.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.tabs);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // Only shows a warning; the fragments still show their locally held lists.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showResource(R.string.network_invalid);
        }

        updateFullscreen(getResources().getConfiguration());
    }

    /**
     * Starts the activity for a result; on RESULT_OK the caller reads the path from
     * "KEY_WEIGHT_PATH".
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LeelaWeightActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), LeelaWeightActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    private void updateFullscreen(Configuration configuration) {
        // Orientations other than landscape and portrait leave the window flags unchanged.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code the file chooser is started with in onOptionsItemSelected.
        if (requestCode == 101) { // CHOOSE_WEIGHT_REQUEST
            if (resultCode == RESULT_OK) {
                // If no file path can be resolved from the returned Uri, the activity finishes as
                // cancelled. A resolved path is passed back under the same extra key a history row
                // uses.
                String path = null;
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        path = UriUtil.getFilePath(this, uri);
                    }
                }
                if (TextUtils.isEmpty(path)) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    Intent result = new Intent();
                    result.putExtra("KEY_WEIGHT_PATH", path);
                    setResult(RESULT_OK, result);
                    finish();
                }
            } else {
                // A failed or cancelled pick does not finish the activity; a toast tells a
                // cancelled pick apart from any other result code.
                int tip = resultCode == RESULT_CANCELED ? R.string.load_local_weight_cancel : R.string.load_local_weight_error;
                ToastUtil.showResource(tip);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateFullscreen(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leela_weight);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leela_weight_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The downloader is a process-wide singleton, so its tasks outlive this screen. This
        // pauses all of them and clears their listeners, so no download keeps reporting once the
        // screen is gone.
        LeelaWeightDownloader.getInstance().cancelAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_load_weight) {
            try {
                // Asks for any openable file of any type. An exception while starting the chooser
                // is only printed, and the menu item still counts as handled.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, getTitle()), 101);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class WeightPagerAdapter extends FragmentPagerAdapter {

        WeightPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Always three pages: getItem maps 0 to recommended, 1 to official and any other index
            // to recent.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new RecommendWeightFragment();
            } else if (position == 1) {
                return new OfficialWeightFragment();
            } else {
                return new RecentWeightFragment();
            }
        }
    }
}
