/*
 * Describes one item kind: its layout, one-time setup when its view is created, and per-position
 * binding. The three init hooks chain down to initView, so overriding any single level is enough.
 */
package cn.garlavik.lib.base.adapter;

import android.view.View;

import androidx.annotation.LayoutRes;

/**
 * Item代理，用于适配器添加Item
 *
 */
public interface ItemDelegate<Model> {

    @LayoutRes
    int getLayoutRes();

    default void initView(View itemView) {
    }

    default void initViewWithAdapter(View itemView, DelegateResolver<Model> resolver) {
        initView(itemView);
    }

    default void initViewWithHolder(View itemView, DelegateResolver<Model> resolver,
                                    ItemHolder holder) {
        initViewWithAdapter(itemView, resolver);
    }

    void bindData(Model data, int position);
}
