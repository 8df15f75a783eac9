/*
 * Helper tied to a BaseFragment, or to the activity when the fragment is null, which receives the
 * same events as other lifecycle listeners.
 */
package cn.garlavik.lib.base.helper;

import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseFragment;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;

/**
 * 界面辅助类，fragment可以为null（直接绑定在Activity上）
 */
public class BaseHelper extends ActivityLifecycleListener<BaseFragment> {

    public BaseHelper(BaseActivity activity, BaseFragment fragment) {
        super(activity, fragment);
    }
}
