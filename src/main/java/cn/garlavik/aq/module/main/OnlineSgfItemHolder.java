/*
 * Binds a game record to a row of the online-games list as five plain text fields: game name, both
 * players, result and date. initViewWithAdapter must run before bindData, because bindData writes
 * into the views it stores in fields. Unlike the live row, this row has no avatars, no move count
 * and no result colouring.
 */
package cn.garlavik.aq.module.main;

import android.view.View;
import android.widget.TextView;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.lib.base.adapter.DelegateResolver;
import cn.garlavik.lib.base.adapter.ItemDelegate;

public class OnlineSgfItemHolder implements ItemDelegate<SGF> {
    private TextView gameName;
    private TextView blackName;
    private TextView whiteName;
    private TextView result;
    private TextView date;

    @Override
    public int getLayoutRes() {
        return R.layout.vw_online_sgf_item;
    }

    @Override
    public void initViewWithAdapter(View view, DelegateResolver<SGF> resolver) {
        gameName = view.findViewById(R.id.game_name);
        blackName = view.findViewById(R.id.black_name);
        whiteName = view.findViewById(R.id.white_name);
        result = view.findViewById(R.id.result);
        date = view.findViewById(R.id.date);
    }

    @Override
    public void bindData(SGF sgf, int position) {
        gameName.setText(sgf.getGameName());
        blackName.setText(sgf.mBlackPlayer);
        whiteName.setText(sgf.mWhitePlayer);
        result.setText(sgf.mResult);
        date.setText(sgf.mDate);
    }
}
