/*
 * Screen-area component registered with the fragment when its model is a BaseFragment, and with
 * the activity otherwise.
 */
package cn.garlavik.lib.base.segment;

import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;

/**
 * 页面中的一块区域，数据来自model
 */
public class Segment<M> extends ActivityLifecycleListener<M> {

    public Segment(BaseActivity activity, M model) {
        super(activity, model);
    }
}
