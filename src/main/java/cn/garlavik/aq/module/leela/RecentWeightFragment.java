/*
 * Lists recently used weight files, newest first, from LeelaWeightHolder's history queue, leaving
 * out entries whose file no longer exists. Tapping a row's button returns its path through
 * HistoryWeightViewHolder.
 */
package cn.garlavik.aq.module.leela;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseFragment;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.view.RecyclerViewEx;
import cn.garlavik.lib.gtp.LimitQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Leela Zero最近使用的权重
 */
public class RecentWeightFragment extends BaseFragment {

    private RecyclerViewEx recyclerView;
    private DelegateAdapter<LeelaHistoryWeight> adapter;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leela_recent_weight, container, false);
    }

    @Override
    public void onViewCreated(View view) {
        recyclerView = view.findViewById(R.id.table);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setNestedScrollingEnabled(true);

        adapter = new DelegateAdapter<LeelaHistoryWeight>(recyclerView, false) {
            @NonNull
            @Override
            public ItemDelegate<LeelaHistoryWeight> resolveDelegate(Object object) {
                return new HistoryWeightViewHolder(RecentWeightFragment.this.getActivity());
            }
        };
        recyclerView.setAdapter(adapter);

        // 显示历史权重列表，最近的在前
        LimitQueue queue = LeelaWeightHolder.getInstance().getHistoryQueue();
        // The queue is copied into a list so it can be walked by index from the end. For example,
        // a queue A, B, C with B's file deleted shows C, then A.
        List<LeelaHistoryWeight> weights = new ArrayList<>(queue);
        List<LeelaHistoryWeight> reversedWeights = new ArrayList<>();
        for (int i = weights.size() - 1; i >= 0; i--) {
            LeelaHistoryWeight weight = weights.get(i);
            // Existence is checked each time the view is built, so a deleted file drops out of the
            // list while its entry stays in the history queue.
            if (weight.exists()) {
                reversedWeights.add(weight);
            }
        }
        adapter.setItems(reversedWeights);
    }
}
