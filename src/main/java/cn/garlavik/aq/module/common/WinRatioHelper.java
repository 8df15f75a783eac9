/*
 * On the win-ratio menu item, splits the recorded win ratio of each move of the current game into
 * black and white series. It then opens WinRatioActivity to chart them and logs an analytics
 * event. Other menu items go to the parent listener.
 */
package cn.garlavik.aq.module.common;

import android.view.MenuItem;

import cn.garlavik.aq.module.graph.WinRatioActivity;
import cn.garlavik.aq.module.graph.WinRatioHistory;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;
import cn.garlavik.lib.game.board.common.MoveList;
import cn.garlavik.lib.game.board.go.move.MoveFactory;

import java.util.ArrayList;
import java.util.List;

public class WinRatioHelper extends ActivityLifecycleListener<GameContext> {

    public WinRatioHelper(BaseActivity activity, GameContext model) {
        super(activity, model);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_win_ratio) {
            MoveList<MoveFactory> moves = model.goBoard.getMoves();
            List<WinRatioHistory> blackHistories = new ArrayList<>();
            List<WinRatioHistory> whiteHistories = new ArrayList<>();
            // Move numbers are 1-based positions in the full move list, so skipped moves leave
            // gaps. For example, if index 0 has no ratio, the first entry is move 2.
            for (int i = 0; i < moves.size(); i++) {
                MoveFactory move = moves.get(i);
                float winRatio = move.getWinRatio();
                // Only negative values are skipped, so a ratio of exactly 0 is kept. Used time, by
                // contrast, also drops 0.
                if (winRatio < 0) {
                    continue;
                }
                WinRatioHistory winRatioHistory = new WinRatioHistory();
                winRatioHistory.mMoveNumber = i + 1;
                winRatioHistory.mWinRatio = winRatio;
                // Any move that is not black goes to the white series.
                if (move.isBlack()) {
                    blackHistories.add(winRatioHistory);
                } else {
                    whiteHistories.add(winRatioHistory);
                }
            }
            WinRatioActivity.start(activity, blackHistories, whiteHistories);
            EventTracker.trackEvent(activity, "3_SHOW_WIN_RATIO");
            return true;
        }
        return super.onMenuItemSelected(item);
    }
}
