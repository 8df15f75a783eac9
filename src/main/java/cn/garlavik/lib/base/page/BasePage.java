/*
 * Page component registered with the fragment when its model is a BaseFragment, and with the
 * activity otherwise.
 */
package cn.garlavik.lib.base.page;

import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;

/**
 * ViewPager中的一页，数据来自model
 */
public class BasePage<M> extends ActivityLifecycleListener<M> {

    public BasePage(BaseActivity activity, M model) {
        super(activity, model);
    }
}
