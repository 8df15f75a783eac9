/*
 * Shows the live-game page inside a ViewPager linked to a TabLayout, with a single LiveSgfFragment
 * built from two string resources. The fragment's visibility hint is forwarded to the page at the
 * pager's current position.
 */
package cn.garlavik.aq.module.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.garlavik.aq.R;
import cn.garlavik.lib.base.BaseFragment;

import com.google.android.material.tabs.TabLayout;

public class LiveFragment extends BaseFragment {

    private LivePagerAdapter adapter;
    private ViewPager pager;
    private TabLayout tabs;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化Fragment视图
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        // 初始化ViewPager和Tab
        adapter = new LivePagerAdapter(getChildFragmentManager());
        pager = view.findViewById(R.id.pager);
        // With one page the limit works out to 0, and ViewPager treats any value below 1 as 1.
        pager.setOffscreenPageLimit(adapter.getCount() - 1);
        pager.setAdapter(adapter);
        
        tabs = view.findViewById(R.id.tabs);
        // Listeners run both ways: a swipe moves the selected tab and a tapped tab moves the
        // pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can come once the fragment is added but before its view and pager exist
        if (getContentView() != null) {
            // 传递setUserVisibleHint事件给子Fragment
            Fragment fragment = getChildFragmentManager().getFragments().get(pager.getCurrentItem());
            // The page is found by list index equal to the current item; with a single page both
            // are 0.
            fragment.setUserVisibleHint(isVisibleToUser);
        }
    }


    class LivePagerAdapter extends FragmentPagerAdapter {

        LivePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A single page, so getItem is only ever asked for position 0.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            return LiveSgfFragment.newInstance(position, getString(R.string.yike_info), getString(R.string.yike_web_page));
        }
    }
}
