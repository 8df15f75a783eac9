/*
 * Shows the official weight list, first from LeelaWeightHolder's locally held list and then from
 * the network when it is available; swipe-to-refresh repeats the fetch. Each row gets a
 * LeelaWeightBinder whose callback asks for a redraw. Those redraws are throttled on the main
 * looper to at most one every 500 ms. Only one fetch call is kept: a new refresh or the view's
 * destruction cancels it. Results reach the UI thread only while the host activity is alive.
 */
package cn.garlavik.aq.module.leela;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseFragment;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.util.DelayedHandler;
import cn.garlavik.lib.base.util.NetworkUtil;
import cn.garlavik.lib.base.util.toast.ToastUtil;
import cn.garlavik.lib.base.view.RecyclerViewEx;

import java.util.List;

import okhttp3.Call;

/**
 * Leela Zero官方权重
 */
public class OfficialWeightFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerViewEx recyclerView;
    private DelegateAdapter<LeelaWeight> adapter;

    /**
     * The network call for the official list that may still be running; it is null after the view
     * is destroyed.
     */
    private Call call;

    // 延迟执行机制
    private DelayedHandler handler = new DelayedHandler(Looper.getMainLooper());
    /**
     * Time of the last full redraw in milliseconds, which scheduleRefresh uses to space redraws.
     */
    private long lastRefreshTime;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            lastRefreshTime = System.currentTimeMillis();
        }
    };

    /**
     * Each request cancels the one still pending, so a burst of progress updates ends in a single
     * redraw.
     */
    private void scheduleRefresh() {
        handler.removeCallback(refreshRunnable);
        // For example, 200 ms after the last redraw wait is 300, so the redraw is delayed 300 ms.
        // At 700 ms wait is -200, so it posts at once unless the list is scrolling.
        long wait = 500L - (System.currentTimeMillis() - lastRefreshTime);
        if (wait > 0 || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            // The time left to 500 ms since the last redraw, or 500 ms while the list scrolls.
            handler.postDelayed(refreshRunnable, wait > 0 ? wait : 500L);
        } else {
            handler.post(refreshRunnable);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leela_official_weight, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = view.findViewById(R.id.table);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setNestedScrollingEnabled(true);

        adapter = new DelegateAdapter<LeelaWeight>(recyclerView) {
            @NonNull
            @Override
            public ItemDelegate<LeelaWeight> resolveDelegate(Object object) {
                // A new binder is created each time the adapter resolves a delegate, and every
                // binder shares this fragment's throttled redraw.
                return new LeelaWeightBinder(OfficialWeightFragment.this.getActivity(), () -> scheduleRefresh());
            }
        };
        recyclerView.setAdapter(adapter);

        // 有本地缓存的话先显示本地列表
        adapter.setItems(LeelaWeightHolder.getInstance().getOfficialWeights());

        // 有网络的情况下刷新列表
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            onRefresh();
        } else {
            ToastUtil.showResource(R.string.network_invalid);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending redraws so refreshRunnable cannot reach the adapter after the view is
        // gone, and cancels any running fetch.
        handler.removeAll(null);
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        call = null;
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // Cancels a fetch that is still running, so only the latest request is in flight.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        call = LeelaWeightHolder.getInstance().fetchOfficialWeights(new LeelaWeightCallback() {

            private void stopRefreshing() {
                refreshLayout.setRefreshing(false);
            }

            private void showWeights(List<LeelaWeight> weights) {
                adapter.setItems(weights);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError() {
                // The callback switches to the UI thread with runOnUiThread. If the fragment is
                // detached or its activity destroyed, there is no UI update and the refresh
                // indicator is left as it is.
                BaseActivity activity = (BaseActivity) OfficialWeightFragment.this.getActivity();
                if (activity != null && !activity.isActivityDestroyed()) {
                    activity.runOnUiThread(() -> stopRefreshing());
                }
            }

            @Override
            public void onSuccess(List<LeelaWeight> weights) {
                BaseActivity activity = (BaseActivity) OfficialWeightFragment.this.getActivity();
                if (activity != null && !activity.isActivityDestroyed()) {
                    activity.runOnUiThread(() -> showWeights(weights));
                }
            }
        });
    }
}
