/*
 * On the used-time menu item, splits the per-move thinking times of the current game into black
 * and white series. It then opens UsedTimeActivity to chart them and logs an analytics event.
 * Other menu items go to the parent listener.
 */
package cn.garlavik.aq.module.common;

import android.view.MenuItem;

import cn.garlavik.aq.module.graph.UsedTimeActivity;
import cn.garlavik.aq.module.graph.UsedTimeHistory;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;
import cn.garlavik.lib.game.board.common.MoveList;
import cn.garlavik.lib.game.board.go.move.MoveFactory;

import java.util.ArrayList;
import java.util.List;

public class UsedTimeHelper extends ActivityLifecycleListener<GameContext> {

    public UsedTimeHelper(BaseActivity activity, GameContext model) {
        super(activity, model);
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_use_time) {
            MoveList<MoveFactory> moves = model.goBoard.getMoves();
            List<UsedTimeHistory> blackHistories = new ArrayList<>();
            List<UsedTimeHistory> whiteHistories = new ArrayList<>();
            // Move numbers are 1-based positions in the full move list, so they keep gaps where
            // moves are skipped. For example, if index 2 has no time, the series reads 1, 2, 4.
            for (int i = 0; i < moves.size(); i++) {
                MoveFactory move = moves.get(i);
                long usedTime = move.getUsedTime();
                // A time of zero or less counts as not recorded, and the move is left out of both
                // series.
                if (usedTime <= 0) {
                    continue;
                }
                UsedTimeHistory usedTimeHistory = new UsedTimeHistory();
                usedTimeHistory.mMoveNumber = i + 1;
                usedTimeHistory.mUsedTime = usedTime;
                // Any move that is not black goes to the white series.
                if (move.isBlack()) {
                    blackHistories.add(usedTimeHistory);
                } else {
                    whiteHistories.add(usedTimeHistory);
                }
            }
            UsedTimeActivity.start(activity, blackHistories, whiteHistories);
            EventTracker.trackEvent(activity, "3_SHOW_USED_TIME");
            return true;
        }
        return super.onMenuItemSelected(item);
    }
}
