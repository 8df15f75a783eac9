/*
 * initViewWithAdapter looks up the TextView once per item view. bindData then reuses that view for
 * each text-and-type pair, so the view must be initialised before any bind.
 */
package cn.garlavik.aq.module.common;

import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.adapter.DelegateResolver;
import cn.garlavik.lib.base.adapter.ItemDelegate;

/**
 * ItemDelegate showing one log line, colored by its type.
 */
public class LogItemHolder implements ItemDelegate<Pair<String, Integer>> {

    /**
     * Set in initViewWithAdapter; null until then.
     */
    private TextView logView;

    @Override
    public int getLayoutRes() {
        return R.layout.item_log;
    }

    @Override
    public void bindData(Pair<String, Integer> item, int position) {
        // Types 1, 2 and 3 give blue, black and gray text. Any other type leaves the color
        // unchanged, so a reused view keeps the color from its previous bind.
        switch (item.second) {
            case 1:
                this.logView.setTextColor(Color.BLUE);
                break;
            case 2:
                this.logView.setTextColor(Color.BLACK);
                break;
            case 3:
                this.logView.setTextColor(Color.GRAY);
                break;
        }
        this.logView.setText(item.first);
    }

    @Override
    public void initViewWithAdapter(View itemView, DelegateResolver<Pair<String, Integer>> adapter) {
        this.logView = (TextView) itemView.findViewById(R.id.log);
    }

}
