/*
 * Base fragment that routes view creation through createView and keeps the view it creates.
 * onLazyLoad runs once per view, as soon as both the view exists and the user-visible hint is
 * true, whichever happens last. Like BaseActivity, it keeps the ActivityLifecycleListener objects
 * bound to it and passes activity results and pause on to them. When the view is destroyed, those
 * listeners get onDestroy and are dropped.
 */
package cn.garlavik.lib.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.garlavik.lib.base.controller.ActivityLifecycleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础Fragment：子类在createView中创建视图，在onViewCreated(View)中初始化；
 * onLazyLoad在视图创建后、页面第一次可见时调用一次。
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set only when the host is a BaseActivity; otherwise it stays null.
     */
    protected BaseActivity hostActivity;

    private View contentView;

    private boolean lazyLoaded;

    private final List<ActivityLifecycleListener<?>> lifecycleListeners = new ArrayList<>();

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void onViewCreated(View view) {
    }

    /**
     * 懒加载：视图已创建且页面可见时调用，每个视图只调用一次
     */
    protected void onLazyLoad() {
    }

    public View getContentView() {
        return contentView;
    }

    public void addLifecycleListener(ActivityLifecycleListener<?> listener) {
        lifecycleListeners.add(listener);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            hostActivity = (BaseActivity) context;
        }
    }

    /**
     * Final, so subclasses can't skip recording contentView, which checkLazyLoad relies on.
     */
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = createView(inflater, container, savedInstanceState);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclass setup runs before the lazy check, so onLazyLoad sees a view that is already set
        // up.
        onViewCreated(view);
        checkLazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkLazyLoad();
    }

    private void checkLazyLoad() {
        // Example: a page marked visible before its view exists waits here until onViewCreated. A
        // page whose view exists but is hidden waits until setUserVisibleHint(true).
        if (!lazyLoaded && contentView != null && getUserVisibleHint()) {
            lazyLoaded = true;
            onLazyLoad();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityLifecycleListener<?> listener : new ArrayList<>(lifecycleListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (ActivityLifecycleListener<?> listener : new ArrayList<>(lifecycleListeners)) {
            listener.onPause();
        }
    }

    /**
     * Components bound to this fragment are built with its view, so they end with it.
     */
    @Override
    public void onDestroyView() {
        for (ActivityLifecycleListener<?> listener : new ArrayList<>(lifecycleListeners)) {
            listener.onDestroy();
        }
        lifecycleListeners.clear();
        // Resetting both fields lets the next view of this fragment trigger onLazyLoad again.
        contentView = null;
        lazyLoaded = false;
        super.onDestroyView();
    }
}
