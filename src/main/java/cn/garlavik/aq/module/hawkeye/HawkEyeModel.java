/*
 * Plain holder for the board, game record, board view and layout that the hawk-eye pages share;
 * pages read its public fields directly, so sgf must be set before they are built.
 */
package cn.garlavik.aq.module.hawkeye;

import android.view.View;
import android.widget.LinearLayout;

import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.lib.base.page.PageModel;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.game.board.go.GoBoard;

public class HawkEyeModel implements PageModel {
    public GoBoard goBoard;
    public SGF sgf;
    public FeatureBoard featureBoard;
    public BoardView boardView;

    public View contentView;
    public LinearLayout container;
}
