/*
 * Shows the recommended weight list below an ad header, first from LeelaWeightHolder's locally
 * held list and then from the network when it is available. Swipe-to-refresh fetches again. Row
 * binders ask for redraws, which are throttled on the main looper to one per 500 ms, as in the
 * official list. The ad banner is shown on lazy load, paused and resumed with the fragment, and
 * destroyed with its view.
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

import cn.garlavik.aq.module.advertise.AdBanner;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseFragment;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.util.DelayedHandler;
import cn.garlavik.lib.base.util.NetworkUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.view.RecyclerViewEx;

import java.util.List;

/**
 * Leela Zero推荐权重
 */
public class RecommendWeightFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerViewEx recyclerView;
    private DelegateAdapter<LeelaWeight> adapter;
    private AdBanner adManager;

    // 延迟执行机制
    private DelayedHandler handler = new DelayedHandler(Looper.getMainLooper());
    /**
     * Last redraw time in milliseconds; scheduleRefresh measures the 500 ms gap from it.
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
     * Throttles redraws just like the official list; a posted task replaces any that is still
     * pending.
     */
    private void scheduleRefresh() {
        handler.removeCallback(refreshRunnable);
        // For example, 450 ms since the last redraw gives a wait of 50. At 600 ms the wait is
        // -100, so the redraw posts now if the list is idle, or after 500 ms while it scrolls.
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
        return inflater.inflate(R.layout.fragment_leela_recommend_weight, container, false);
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
                // Each resolved delegate is a new binder sharing this fragment's throttled redraw.
                return new LeelaWeightBinder(RecommendWeightFragment.this.getActivity(), () -> scheduleRefresh());
            }
        };
        recyclerView.setAdapter(adapter);

        // 头部广告
        View headerAdView = ViewInflater.inflate(hostActivity, R.layout.vw_ad_header);
        // The banner fills the ad container inside the header view inflated against hostActivity.
        adManager = new AdBanner(hostActivity, (ViewGroup) headerAdView.findViewById(R.id.ad_container),
                "YOUR_SPLASH_PLACEMENT_ID", "YOUR_ADMOB_AD_UNIT_ID", 3);
        // Adding the header puts the ad container above the weight rows.
        adapter.addHeader(headerAdView);

        // 显示本地缓存
        adapter.setItems(LeelaWeightHolder.getInstance().getRecommendWeights());

        // 有网络的情况下刷新列表
        if (NetworkUtil.isNetworkAvailable(getContext())) {
            onRefresh();
        }
    }

    @Override
    protected void onLazyLoad() {
        // The banner is created in onViewCreated but only shown here.
        adManager.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the banner and drops pending redraws, so no queued refreshRunnable reaches the
        // adapter after the view is gone.
        adManager.onDestroy();
        handler.removeAll(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner is paused and resumed together with the fragment.
        adManager.onPause();
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // The callback switches to the UI thread. If the fragment is detached or its activity
        // destroyed, the result is dropped and the refresh indicator is left as it is.
        LeelaWeightHolder.getInstance().fetchRecommendWeights(new LeelaWeightCallback() {

            private void stopRefreshing() {
                refreshLayout.setRefreshing(false);
            }

            private void showWeights(List<LeelaWeight> weights) {
                adapter.setItems(weights);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError() {
                BaseActivity activity = (BaseActivity) RecommendWeightFragment.this.getActivity();
                if (activity != null && !activity.isActivityDestroyed()) {
                    activity.runOnUiThread(() -> stopRefreshing());
                }
            }

            @Override
            public void onSuccess(List<LeelaWeight> weights) {
                BaseActivity activity = (BaseActivity) RecommendWeightFragment.this.getActivity();
                if (activity != null && !activity.isActivityDestroyed()) {
                    activity.runOnUiThread(() -> showWeights(weights));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        adManager.onResume();
    }
}
