/*
 * Maps a type key to the delegate that creates and binds its items.
 */
package cn.garlavik.lib.base.adapter;

import androidx.annotation.NonNull;

/**
 * Delegate解析类
 *
 */
public interface DelegateResolver<T> {

    @NonNull
    ItemDelegate<T> resolveDelegate(Object typeKey);
}
