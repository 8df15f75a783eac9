/*
 * Inflates layout resources through the context's LayoutInflater, with no parent and no attaching
 * unless a parent is given.
 */
package cn.garlavik.lib.base.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 布局加载
 */
public class ViewInflater {

    public static View inflate(Context context, int layoutRes) {
        // Without a parent, the root's layout_* attributes from the XML are not applied.
        return inflate(context, layoutRes, null, false);
    }

    public static View inflate(Context context, int layoutRes, ViewGroup parent, boolean attachToParent) {
        return LayoutInflater.from(context).inflate(layoutRes, parent, attachToParent);
    }
}
