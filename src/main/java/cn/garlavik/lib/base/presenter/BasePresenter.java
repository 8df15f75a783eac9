/*
 * Presenter registered with the fragment when its model is a BaseFragment, and with the activity
 * otherwise.
 */
package cn.garlavik.lib.base.presenter;

import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;

/**
 * 持有模型T（页面状态、视图或Fragment）的Presenter
 */
public class BasePresenter<T> extends ActivityLifecycleListener<T> {

    public BasePresenter(BaseActivity activity, T model) {
        super(activity, model);
    }
}
