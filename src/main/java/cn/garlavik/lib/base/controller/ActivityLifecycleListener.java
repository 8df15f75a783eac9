/*
 * Base for components tied to a BaseActivity or a BaseFragment. The constructor registers the
 * object with the fragment when the model is one, and with the activity otherwise; that host then
 * calls the hooks below. Subclasses override only the hooks they need, and the helpers delegate to
 * the activity.
 */
package cn.garlavik.lib.base.controller;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseFragment;

/**
 * 绑定在Activity（或Fragment）上的组件：创建时自动注册，之后收到菜单点击、页面返回结果和生命周期事件。
 * 以Fragment为model时跟随该Fragment，否则跟随Activity。
 */
public class ActivityLifecycleListener<M> {

    protected BaseActivity activity;

    protected M model;

    public ActivityLifecycleListener(BaseActivity activity, M model) {
        this.activity = activity;
        this.model = model;
        // A null model is not a BaseFragment, so the object registers with the activity, and
        // activity must then be non-null.
        if (model instanceof BaseFragment) {
            ((BaseFragment) model).addLifecycleListener(this);
        } else {
            activity.addLifecycleListener(this);
        }
    }

    /**
     * @return true when the item was handled
     */
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    public String getString(int resId, Object... formatArgs) {
        // With no arguments the plain overload is used, so a string that contains a percent sign
        // isn't run through the formatter.
        return formatArgs.length == 0 ? activity.getString(resId) : activity.getString(resId, formatArgs);
    }

    public <T extends View> T findView(int id) {
        // Searches the whole activity window, even when the component is bound to a fragment.
        return activity.findViewById(id);
    }
}
