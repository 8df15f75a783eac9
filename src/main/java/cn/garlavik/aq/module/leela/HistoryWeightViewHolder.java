/*
 * Shows one recently used weight file as a list row and, when the row's button is tapped, returns
 * that file's path as the hosting activity's result. The row views are looked up once in
 * initViewWithAdapter and filled on each bindData call, so initViewWithAdapter must run before
 * bindData.
 */
package cn.garlavik.aq.module.leela;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.adapter.DelegateResolver;
import cn.garlavik.lib.base.adapter.ItemDelegate;

import java.io.File;

/**
 * Leela历史权重
 */
public class HistoryWeightViewHolder implements ItemDelegate<LeelaHistoryWeight> {

    private Activity activity;

    private TextView nameText;
    private Button stateButton;

    public HistoryWeightViewHolder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Puts the path under "KEY_WEIGHT_PATH", the same extra LeelaWeightActivity uses for a locally
     * picked file, so the caller reads both alike, then closes the activity.
     */
    private void onItemClick(LeelaHistoryWeight weight, View view) {
        Intent intent = new Intent();
        intent.putExtra("KEY_WEIGHT_PATH", weight.mPath);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_leela_recent_weight;
    }

    @Override
    public void initViewWithAdapter(View view, DelegateResolver<LeelaHistoryWeight> adapter) {
        nameText = view.findViewById(R.id.name);
        stateButton = view.findViewById(R.id.state);
    }

    @Override
    public void bindData(LeelaHistoryWeight weight, int position) {
        File file = new File(weight.mPath);
        nameText.setText(file.getAbsolutePath());

        stateButton.setOnClickListener(v -> HistoryWeightViewHolder.this.onItemClick(weight, v));
    }
}
