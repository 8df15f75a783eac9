/*
 * Shows one analysed candidate move as a list row. initViewWithAdapter looks up the five text
 * views once for a row view and keeps them in fields, and bindData then fills those fields from an
 * AnalyseMove each time the row is bound. The lookup must therefore run before any bindData call
 * on the same holder.
 */
package cn.garlavik.aq.module.common;

import android.view.View;
import android.widget.TextView;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.util.TextUtil;
import cn.garlavik.lib.base.adapter.DelegateResolver;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.util.NumberUtil;

/**
 * 落点分析ViewHolder
 */
public class AnalyseMoveViewHolder implements ItemDelegate<AnalyseMove> {

    private TextView positionView;
    private TextView policyView;
    private TextView valueView;
    private TextView playoutsView;
    private TextView depthView;

    @Override
    public int getLayoutRes() {
        return R.layout.item_analyse_move;
    }

    @Override
    public void initViewWithAdapter(View itemView, DelegateResolver<AnalyseMove> resolver) {
        positionView = itemView.findViewById(R.id.position);
        policyView = itemView.findViewById(R.id.policy);
        valueView = itemView.findViewById(R.id.value);
        playoutsView = itemView.findViewById(R.id.playout);
        depthView = itemView.findViewById(R.id.depth);
    }

    @Override
    public void bindData(AnalyseMove bean, int position) {
        positionView.setText(bean.mCoordinate);
        // The policy fraction is scaled to a percentage and formatted to two decimals, e.g. an
        // mPolicy of 0.1234 is shown as 12.34 followed by a percent sign.
        policyView.setText(NumberUtil.format(bean.mPolicy * 100, 2) + "%");
        // The value is formatted to three decimals and is not scaled, unlike the policy.
        valueView.setText(NumberUtil.format(bean.mValue, 3));
        playoutsView.setText(TextUtil.formatCount(bean.mPlayouts));
        // The depth column is the number of entries in mVariations, not a number stored on the
        // move.
        depthView.setText(String.valueOf(bean.mVariations.length));
    }

}
