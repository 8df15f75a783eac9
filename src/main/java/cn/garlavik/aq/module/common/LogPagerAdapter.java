/*
 * Pages over a fixed list of prebuilt views with titles at the same positions. Each page's key
 * object is the view itself, which is why isViewFromObject compares by identity. The titles list
 * needs at least as many entries as views.
 */
package cn.garlavik.aq.module.common;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class LogPagerAdapter extends PagerAdapter {

    private List<View> views;
    private List<String> titles;

    public LogPagerAdapter(List<View> views, List<String> titles) {
        this.views = views;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        // The page count comes from the views list alone.
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view at this position rather than the passed object. The two are the same
        // view because instantiateItem returns it.
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

}
