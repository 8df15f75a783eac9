/*
 * Called when the load-more spinner starts, by tap or scroll.
 */
package cn.garlavik.lib.base.adapter;

/**
 * 加载更多监听
 *
 */
public interface LoadMoreListener {

    void onLoadMore();
}
