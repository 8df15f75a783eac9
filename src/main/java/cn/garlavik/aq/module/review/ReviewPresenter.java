package cn.garlavik.aq.module.review;

import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.module.analyse.ToolbarSegment;
import cn.garlavik.aq.module.common.BoardActivity;
import cn.garlavik.lib.gtp.GtpEngine;

/**
 * 复盘工具栏：研究模式的工具栏（停一手、暂停/分析、前后翻、形势），另在评论页显示当前手的棋谱评论。
 */
public class ReviewPresenter extends ToolbarSegment {

    public ReviewPresenter(BoardActivity activity, ReviewState model) {
        super(activity, model);
    }

    @Override
    public void onOpen(GtpEngine engine) {
        super.onOpen(engine);
        // The board takes the user's moves once the engine is up.
        model.analysing = true;
        // The button update touches views, so it runs on the UI thread.
        runOnUiThread(() -> ((ReviewActivity) activity).updateConfirmButton());
    }

    @Override
    public void onBoardChanged() {
        super.onBoardChanged();
        // showComment sets the text view, so it is posted to the UI thread.
        runOnUiThread(this::showComment);
    }

    /**
     * Move n shows the comment of the SGF's move n; before the first move, the game's comment.
     */
    private void showComment() {
        ReviewState state = (ReviewState) model;
        // Nothing is shown until both the comment view and the SGF are set.
        if (state.scrollText == null || state.sgf == null) {
            return;
        }
        int moveNumber = state.featureBoard.getCurrentMoveNumber();
        String comment = state.sgf.mComment;
        // Move numbers count from 1, so move n is list index n - 1. Past the SGF's last move the
        // comment is cleared.
        if (moveNumber > 0) {
            SGFMove move = moveNumber <= state.sgf.mMoves.size() ? state.sgf.mMoves.get(moveNumber - 1) : null;
            comment = move != null ? move.mComment : null;
        }
        // Empty text rather than null, so the previous comment never stays on screen.
        state.scrollText.setText(comment != null ? comment : "");
    }

    public String getStatusText() {
        return getInfoText();
    }
}
