/*
 * Plain ViewHolder subclass; the adapters here cast each holder they receive to it.
 */
package cn.garlavik.lib.base.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 基类ItemHolder
 *
 */
public class ItemHolder extends RecyclerView.ViewHolder {

    public ItemHolder(View itemView) {
        super(itemView);
    }
}
