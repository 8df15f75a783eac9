/*
 * Shows three online game-record pages in a ViewPager kept in step with a TabLayout, each page an
 * OnlineSgfFragment built from its position. Once created, every page stays alive. Tablets open on
 * the middle page and phones on the first. The fragment's visibility hint is passed on only to the
 * page the pager is showing.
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
import cn.garlavik.lib.base.util.DeviceUtil;

import com.google.android.material.tabs.TabLayout;

public class HomeFragment extends BaseFragment {

    private HomePagerAdapter adapter;
    private ViewPager pager;
    private TabLayout tabs;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化Fragment视图
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        // 初始化ViewPager和Tab
        adapter = new HomePagerAdapter(getChildFragmentManager());
        pager = view.findViewById(R.id.pager);
        // A limit of count minus one, which is 2 for three pages, keeps every page alive after
        // creation, so switching tabs never rebuilds a page.
        pager.setOffscreenPageLimit(adapter.getCount() - 1);
        pager.setAdapter(adapter);

        tabs = view.findViewById(R.id.tabs);
        // Listeners run both ways: a swipe moves the selected tab and a tapped tab moves the
        // pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));

        if (DeviceUtil.isTablet()) {
            pager.setCurrentItem(1);
        } else {
            pager.setCurrentItem(0);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can come once the fragment is added but before its view and pager exist
        if (getContentView() != null) {
            // 传递setUserVisibleHint事件给子Fragment
            // The pages are listed in the order the pager added them (on a tablet 1, 0, 2), so the
            // current one is found by its type, which is its position.
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                // Pages whose type does not match keep whatever hint they had before.
                if (fragment.getArguments().getInt("KEY_TYPE") == pager.getCurrentItem()) {
                    fragment.setUserVisibleHint(isVisibleToUser);
                }
            }
        }
    }


    class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The offscreen limit and the tablet start page both follow from this count of three.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages differ only by position; the second argument is always an empty string.
            return OnlineSgfFragment.newInstance(
                    position, "");
        }
    }
}
