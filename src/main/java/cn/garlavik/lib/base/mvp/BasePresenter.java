/*
 * Presenter bound to the fragment when its context object is a BaseFragment, and to the activity
 * otherwise; it keeps that object as its model.
 */
package cn.garlavik.lib.base.mvp;

import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;

/**
 * 持有页面状态C的Presenter
 */
public class BasePresenter<C> extends ActivityLifecycleListener<C> {

    public BasePresenter(BaseActivity activity, C context) {
        super(activity, context);
    }
}
