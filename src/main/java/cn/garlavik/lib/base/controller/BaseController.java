/*
 * Lifecycle-bound component whose model is a BaseFragment; a null fragment binds it to the
 * activity instead.
 */
package cn.garlavik.lib.base.controller;

import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseFragment;

/**
 * 页面控制器，fragment可以为null（直接绑定在Activity上）
 */
public class BaseController extends ActivityLifecycleListener<BaseFragment> {

    public BaseController(BaseActivity activity, BaseFragment fragment) {
        super(activity, fragment);
    }
}
