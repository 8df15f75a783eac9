/*
 * Screen-area component bound to the fragment when its context object is a BaseFragment, and to
 * the activity otherwise.
 */
package cn.garlavik.lib.base.segment;

import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;

/**
 * 页面中的一块区域，自己查找并管理其中的视图
 */
public class BaseSegment<C> extends ActivityLifecycleListener<C> {

    public BaseSegment(BaseActivity activity, C context) {
        super(activity, context);
    }
}
