/*
 * Adds pause and territory-map controls to the battle screen and a status line. Button clicks flip
 * engine pause and show or hide a shaded territory estimate. The estimate counts live stones on
 * the shared Go board and passes a flattened 19×19 array to the terrain view held in the session
 * model. That view's map being non-null is the only "shown" flag: a board change clears it, and
 * the status text switches between a captures line and a territory line. Engine client callbacks
 * refresh the pause button's enabled state on the UI thread.
 */
package cn.garlavik.aq.module.battle;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.module.common.BoardActivity;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.MatrixUtils;
import cn.garlavik.aq.view.TerrainMapView;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.segment.Segment;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.common.board.GamePiece;
import cn.garlavik.lib.game.board.go.analysis.GoAnalyzer;
import cn.garlavik.lib.game.board.go.territory.TerritoryTracker;
import cn.garlavik.lib.gtp.GameListener;

import java.util.LinkedList;

/**
 * Registered as a listener on both the board view and the engine client in initViews, and removed
 * from both in onDestroy.
 */
public class BattleToolbarSegment extends Segment<BattleSession> implements BoardView.BoardChangeListener, GameListener {

    private Button pauseButton;
    private Button moyoButton;
    private GoAnalyzer analysis;
    private TerritoryTracker stoneGroups;

    /**
     * Counts from the most recent showTerrainMap; getStatusText only reads them while the map is
     * shown.
     */
    private int blackTerritory;
    private int whiteTerritory;

    public BattleToolbarSegment(BaseActivity activity, BattleSession session) {
        super(activity, session);
        initViews();
    }

    private void togglePause(View v) {
        // The client's own pause state decides the direction, so the label follows the engine even
        // after an earlier toggle failed.
        if (!model.gtpClient.isPaused()) {
            model.gtpClient.pause();
            pauseButton.setText(R.string.resume);
        } else {
            model.gtpClient.resume();
            pauseButton.setText(R.string.pause);
        }
    }

    private void toggleTerrainMap(View v) {
        // A non-null terrain map means it is on screen, so a click on the moyo button hides it,
        // and a second click rebuilds it from the current position.
        if (model.terrainMapView.getTerrainMap() != null) {
            hideTerrainMap();
        } else {
            showTerrainMap();
        }
        ((BoardActivity) activity).scheduleUpdate();
    }

    /**
     * Runs from the constructor, so the model's board view, Go board and engine client must
     * already be set before this segment is built.
     */
    private void initViews() {
        pauseButton = (Button) findView(R.id.pause);
        pauseButton.setOnClickListener(BattleToolbarSegment.this::togglePause);
        moyoButton = (Button) findView(R.id.moyo);
        moyoButton.setOnClickListener(BattleToolbarSegment.this::toggleTerrainMap);

        // The view is stored on the shared model so that other code reading model.terrainMapView
        // sees this instance.
        model.terrainMapView = (TerrainMapView) findView(R.id.terrain_map);

        model.terrainMapView.setBlackAreaColor(model.boardView.getGoTheme().terrainTheme.blackAreaColor);
        model.terrainMapView.setWhiteAreaColor(model.boardView.getGoTheme().terrainTheme.whiteAreaColor);
        model.terrainMapView.setDisplayCoordinate(model.boardView.isDisplayCoordinate());
        // With threshold 0.4, showTerrainMap counts a cell only when its rounded percent is above
        // 40 or below -40.
        model.terrainMapView.setThreshold(0.4f);

        analysis = new GoAnalyzer(model.goBoard);
        stoneGroups = new TerritoryTracker(model.goBoard);

        model.gtpClient.addListener(this);
        model.boardView.addBoardChangeListener(this);
    }

    private void showTerrainMap() {
        // Both helpers work on model.goBoard and must be refreshed before dead stones are read, or
        // the groups from an older position would be used.
        analysis.analyze();
        stoneGroups.update();

        LinkedList<BoardPoint> deadBlackStones = stoneGroups.getDeadStones(true);
        LinkedList<BoardPoint> deadWhiteStones = stoneGroups.getDeadStones(false);

        // 计算最终地图
        int[][] game = new int[19][19];
        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 19; y++) {
                // Board positions are 1-based while the array is 0-based, so cell (0,0) reads
                // position (1,1).
                BoardPoint point = model.goBoard.getPosition(x + 1, y + 1);
                if (point != null) {
                    GamePiece gamePiece = point.getPiece();
                    if (gamePiece != null) {
                        // Live stones of the first player are 1 and the other player's are -1;
                        // empty points and stones listed as dead stay 0.
                        if (gamePiece.isOwnedByPlayer1() && !deadBlackStones.contains(point)) {
                            game[x][y] = 1;
                        } else if (!gamePiece.isOwnedByPlayer1() && !deadWhiteStones.contains(point)) {
                            game[x][y] = -1;
                        }
                    }
                }
            }
        }
        float[][] floatGameMap = MatrixUtils.toFloatMatrix(game);
        // Rows are flattened in x order, so cell (x, y) lands at index x*19 + y, the same layout
        // used for featureBoard below.
        float[] terrainMap = new float[19 * 19];
        for (int i = 0; i < 19; i++) {
            System.arraycopy(floatGameMap[i], 0, terrainMap, i * 19, 19);
        }

        int blacks = 0, whites = 0;
        for (float f : terrainMap) {
            // For example, a cell at 1.0 gives 100, which is above 40 and counts for black; a cell
            // at 0 counts for neither side.
            int percent = Math.round(f * 100);
            if (percent < -model.terrainMapView.getThreshold() * 100) {
                whites++;
            } else if (percent > model.terrainMapView.getThreshold() * 100) {
                blacks++;
            }
        }
        // The counts are taken before the clearing below, so stones already on the board still
        // count toward each side's territory.
        blackTerritory = blacks;
        whiteTerritory = whites;
        Log.e("ToolbarSegment", "B:" + blackTerritory + " W:" + whiteTerritory);

        // 棋盘上已有的同色活棋位置不显示形势
        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 19; y++) {
                // Clearing these cells leaves shading only where the estimate differs from the
                // stone actually on the feature board.
                if (game[x][y] == 1 && model.featureBoard.getBoard()[x * 19 + y] == 1) {
                    terrainMap[x * 19 + y] = 0;
                } else if (game[x][y] == -1 && model.featureBoard.getBoard()[x * 19 + y] == -1) {
                    terrainMap[x * 19 + y] = 0;
                }
            }
        }

        model.terrainMapView.setTerrainMap(terrainMap);
    }

    private void hideTerrainMap() {
        if (model.terrainMapView.getTerrainMap() != null) {
            model.terrainMapView.setTerrainMap(null);
        }
    }

    /**
     * Posted to the UI thread so the button is touched there whatever thread the engine callback
     * arrives on.
     */
    private void scheduleRefresh() {
        runOnUiThread(this::updateButtonState);
    }

    private void updateButtonState() {
        pauseButton.setEnabled(model.gtpClient.isRunning());
    }

    @Override
    public void onBoardChanged() {
        // Any board change makes the estimate stale, so it is dropped rather than recomputed; the
        // user must toggle it again.
        hideTerrainMap();
        ((BoardActivity) activity).scheduleUpdate();
    }

    @Override
    public void onEngineReady(boolean isBlack) {
        // The buttons are refreshed once the second (white) engine is ready.
        if (!isBlack) {
            scheduleRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        model.gtpClient.removeListener(this);
        model.boardView.removeBoardChangeListener(this);
    }

    /**
     * Without a map the line shows captures. With one, white's figure adds komi, so territory 50
     * and komi 7.5 read 57.5 followed by (50+7.5).
     */
    public String getStatusText() {
        Game featureGame = model.featureBoard.getGame();
        String capture = activity.getString(R.string.capture) + " " + getString(R.string.black_simple) + ":" + featureGame.getBlacksCaptures()
                + " - " + getString(R.string.white_simple) + ":" + featureGame.getWhitesCaptures();
        if (model.terrainMapView.getTerrainMap() == null) {
            return capture;
        }

        return activity.getString(R.string.moyo) + " " + getString(R.string.black_simple) + ":" + blackTerritory
                + " - " + getString(R.string.white_simple) + ":" + (whiteTerritory + featureGame.getKomi())
                + "(" + whiteTerritory + "+" + featureGame.getKomi() + ")";
    }

    /**
     * Each engine state change re-reads isRunning, so the pause button is disabled whenever the
     * engine is not running.
     */
    @Override
    public void onPaused() {
        scheduleRefresh();
    }

    @Override
    public void onResumed() {
        scheduleRefresh();
    }

    @Override
    public void onStopped() {
        scheduleRefresh();
    }

}
