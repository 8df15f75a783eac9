/*
 * Main screen: four fragment pages in a ViewPager with a TabLayout. The pager and tabs follow each
 * other both ways. The adapter builds each page by position. The options menu has a feedback entry
 * that opens FeedbackActivity, and any other item goes to the base class.
 */
package cn.garlavik.aq.module.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.garlavik.aq.R;
import cn.garlavik.aq.module.feedback.FeedbackActivity;
import cn.garlavik.lib.base.BaseActivity;

import com.google.android.material.tabs.TabLayout;

/**
 * 主界面：棋谱、直播、AI、设置四页
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // With four pages, the offscreen limit below comes to 3, so all three pages beside the
        // shown one are kept.
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.main_pager);
        // Every page stays alive, so none loses its view while it is added.
        pager.setOffscreenPageLimit(adapter.getCount() - 1);
        pager.setAdapter(adapter);

        TabLayout tabs = findViewById(R.id.main_tabs);
        // One listener moves the tab when the pager is swiped, and the other moves the pager when
        // a tab is tapped.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The legacy adapter calls setUserVisibleHint, which the pages use to load lazily.
     */
    static class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match getItem's cases: positions 0 to 2 are listed, and the default covers 3.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position outside 0 to 2 falls to the settings page.
            switch (position) {
                case 0:
                    return new HomeFragment();
                case 1:
                    return new LiveFragment();
                case 2:
                    return new AiFragment();
                default:
                    return new FragmentSettings();
            }
        }
    }
}
