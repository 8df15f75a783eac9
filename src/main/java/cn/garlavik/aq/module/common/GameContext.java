/*
 * Mutable state shared by one game screen's presenters, holding the board, the engines and the
 * views.
 */
package cn.garlavik.aq.module.common;

import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.view.HeatMapView;
import cn.garlavik.aq.view.TerrainMapView;
import cn.garlavik.lib.base.mvp.BaseContext;
import cn.garlavik.lib.base.util.DraggableRelativeLayout;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.gtp.GameController;
import cn.garlavik.lib.gtp.GtpEngine;

public class GameContext implements BaseContext {

    public GameConfig config;

    public boolean analysing;

    public SGF sgf;

    /**
     * Needed as context for the other state.
     */
    public GoBoard goBoard;

    public GameController gtpClient;
    public GtpEngine blackEngine;
    public GtpEngine whiteEngine;

    public FeatureBoard featureBoard;
    /**
     * Starts true, so black moves first until the turn is changed.
     */
    public boolean blackToMove = true;

    public BoardView boardView;
    public DraggableRelativeLayout confirmButton;

    public boolean moveSoundOn = true;
    public boolean captureSoundOn = true;
    /**
     * Either map may be null, which is why the settings presenter checks them before use.
     */
    public HeatMapView heatMapView;
    public TerrainMapView terrainMapView;
}
