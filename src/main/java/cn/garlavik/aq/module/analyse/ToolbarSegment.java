/*
 * Drives the analysis screen's toolbar: pass, step back and forward through the game, pause or
 * resume engine analysis, a territory overlay toggle, an expandable panel and a move slider. Each
 * step through history updates, in order, the GTP engine, the rules board (model.goBoard) and the
 * feature board, and posts the matching stone changes to the board view. It then refreshes the
 * highlight, the slider and the SGF markups. A slider seek runs its undo or redo steps on a
 * background thread, posts view work back to the UI thread, and then resumes analysis. initViews
 * registers the engine and board-change listeners, and onDestroy removes them.
 */
package cn.garlavik.aq.module.analyse;

import android.graphics.Point;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.core.engine.AnalyseListener;
import cn.garlavik.aq.core.model.Chain;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.Move;
import cn.garlavik.aq.module.common.BoardActivity;
import cn.garlavik.aq.util.MatrixUtils;
import cn.garlavik.aq.util.SeekChangeListener;
import cn.garlavik.aq.view.TerrainMapView;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.segment.BaseSegment;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.Stone;
import cn.garlavik.lib.board.StoneColor;
import cn.garlavik.lib.board.markup.Markup;
import cn.garlavik.lib.board.sound.SoundPlayer;
import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.common.board.GamePiece;
import cn.garlavik.lib.game.board.common.geometry.IntLocation;
import cn.garlavik.lib.game.board.go.analysis.GoAnalyzer;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.game.board.go.territory.TerritoryTracker;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.sgf.tokens.CircleToken;
import cn.garlavik.lib.sgf.tokens.LabelToken;
import cn.garlavik.lib.sgf.tokens.MarkToken;
import cn.garlavik.lib.sgf.tokens.MarkupToken;
import cn.garlavik.lib.sgf.tokens.SquareToken;
import cn.garlavik.lib.sgf.tokens.TriangleToken;

import com.warkiz.widget.IndicatorSeekBar;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Listens to the engine so the buttons are enabled once it opens, and to the board view so any
 * board change drops a stale territory overlay.
 */
public class ToolbarSegment extends BaseSegment<AnalyseContext> implements AnalyseListener, BoardView.BoardChangeListener {

    private Button pauseButton;
    private Button passButton;
    private Button prevButton;
    private Button nextButton;
    private Button moyoButton;

    private ImageView expandArrow;
    private ExpandableLayout expandLayout;

    private IndicatorSeekBar moveSlider;

    private GoAnalyzer analysis;
    private TerritoryTracker scoreHelper;
    /**
     * Point counts from the last updateTerrain call. getInfoText shows them only while an overlay
     * map is set; hideTerrain does not reset them.
     */
    private int blackTerritory;
    private int whiteTerritory;

    public ToolbarSegment(BoardActivity activity, AnalyseContext model) {
        super(activity, model);

        initViews();
    }

    private void initViews() {
        passButton = findView(R.id.pass);
        passButton.setOnClickListener(v -> onPassClick(v));
        pauseButton = findView(R.id.pause);
        pauseButton.setOnClickListener(v -> togglePlayPause(v));
        prevButton = findView(R.id.prev);
        prevButton.setOnClickListener(v -> onPrevClick(v));
        nextButton = findView(R.id.next);
        nextButton.setOnClickListener(v -> onNextClick(v));
        moyoButton = findView(R.id.moyo);
        moyoButton.setOnClickListener(v -> toggleTerrainMap(v));
        expandArrow = findView(R.id.expand);
        expandArrow.setOnClickListener(v -> toggleExpand(v));
        expandLayout = findView(R.id.expandable_layout);
        moveSlider = findView(R.id.progress);
        // The slider stays disabled until updateProgressBar finds a history to size it against.
        moveSlider.setEnabled(false);
        moveSlider.setOnSeekChangeListener(new SeekChangeListener() {
            @Override
            public void onStartTracking(IndicatorSeekBar seekBar) {
                super.onStartTracking(seekBar);
            }

            @Override
            public void onStopTracking(IndicatorSeekBar seekBar) {
                // The slider position is read as a target move number. For example, at move 30 a
                // drag to 25 undoes 5 moves, and a drag to 34 redoes 4. A drop on the current move
                // returns before the loading indicator is shown.
                int moveNumber = model.featureBoard.getCurrentMoveNumber();
                int progress = seekBar.getProgress();
                if (moveNumber - progress == 0) {
                    return;
                }
                activity.showLoading(R.string.waiting);
                // Stepping runs off the UI thread. undoMove and redoMove post their own stone
                // changes through runOnUiThread, and finishSeek is posted the same way after the
                // loop.
                new Thread() {
                    @Override
                    public void run() {
                        if (moveNumber < progress) {
                            redoMoves(Math.abs(moveNumber - progress));
                        } else if (moveNumber > progress) {
                            undoMoves(Math.abs(moveNumber - progress));
                        }
                        runOnUiThread(() -> finishSeek());
                    }

                    private void finishSeek() {
                        activity.hideLoading();
                        Move move = model.featureBoard.getCurrentMove();
                        if (move != null) {
                            model.boardView.setHighlightStone(move.getStone());
                        }
                        // After the seek, analysis is resumed, the clock restarts and the new
                        // current stone is highlighted.
                        model.engine.resumeAnalyse();
                        ((BoardActivity) activity).startClock();
                    }
                }.start();
            }
        });

        // The overlay takes its colours and coordinate display from the board's theme. Its
        // threshold of 0.4 is the cut that updateTerrain compares point values against when
        // counting.
        model.terrainMapView = findView(R.id.terrain_map);
        model.terrainMapView.setBlackAreaColor(model.boardView.getGoTheme().terrainTheme.blackAreaColor);
        model.terrainMapView.setWhiteAreaColor(model.boardView.getGoTheme().terrainTheme.whiteAreaColor);
        model.terrainMapView.setDisplayCoordinate(model.boardView.isDisplayCoordinate());
        model.terrainMapView.setThreshold(0.4f);
        // Both helpers wrap model.goBoard, which redoMove and undoMove keep in step with the
        // feature board, so they analyse whatever position is current.
        analysis = new GoAnalyzer(model.goBoard);
        scoreHelper = new TerritoryTracker(model.goBoard);

        // The engine may be absent. onDestroy removes the listener under the same check.
        if (model.engine != null) {
            model.engine.addClientListener(this);
        }

        model.boardView.addBoardChangeListener(this);
    }

    @Override
    public void onBoardChanged() {
        // Any board change makes the overlay stale, so it is removed and the activity is asked to
        // refresh.
        hideTerrain();
        ((BoardActivity) activity).scheduleUpdate();
    }

    @Override
    public void onOpen(GtpEngine engine) {
        // The engine callback is posted to the UI thread because it touches views.
        runOnUiThread(() -> resetButtons());
    }

    /**
     * Shows capture counts by default. While an overlay is shown, it shows territory instead, with
     * komi added to white's total and the parts in brackets. For example, 40 white points with a
     * komi of 6.5 displays as 46.5(40+6.5).
     */
    public String getInfoText() {
        Game game = model.featureBoard.getGame();
        String infoText = activity.getString(R.string.capture) + " " +
                getString(R.string.black_simple) + ":" + game.getBlacksCaptures() + " - " +
                getString(R.string.white_simple) + ":" + game.getWhitesCaptures();
        if (model.terrainMapView.getTerrainMap() != null) {
            infoText = activity.getString(R.string.moyo) + " " +
                    getString(R.string.black_simple) + ":" + blackTerritory + " - " +
                    getString(R.string.white_simple) + ":" + (whiteTerritory + game.getKomi()) + "(" + whiteTerritory + "+" + game.getKomi() + ")";
        }
        return infoText;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (model.engine != null) {
            model.engine.removeClientListener(this);
        }

        model.boardView.removeBoardChangeListener(this);
    }

    private void onPassClick(View v) {
        passMove();
    }

    private void onPrevClick(View v) {
        undoAndRefresh();
    }

    private void onNextClick(View v) {
        redoAndRefresh();
    }

    /**
     * Unlike initViews and onDestroy, this reads model.engine without a null check. Starting
     * analysis also restarts the clock.
     */
    private void togglePlayPause(View v) {
        if (model.engine.isAnalysing()) {
            model.engine.pause();
            pauseButton.setText(R.string.analyse);
        } else {
            model.engine.startAnalyse(0);
            pauseButton.setText(R.string.pause);
            ((BoardActivity) activity).startClock();
        }
    }

    /**
     * The overlay's map doubles as its on/off state: a non-null map means it is showing.
     */
    private void toggleTerrainMap(View v) {
        if (model.terrainMapView.getTerrainMap() != null) {
            hideTerrain();
        } else {
            updateTerrain();
        }
        ((BoardActivity) activity).scheduleUpdate();
    }

    private void toggleExpand(View view) {
        if (expandLayout.isExpanded()) {
            expandLayout.collapse();
            expandArrow.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
        } else {
            expandLayout.expand();
            expandArrow.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
        }
    }

    /**
     * Builds a 19x19 ownership grid from stones on the rules board: 1 for a black stone not listed
     * as dead, -1 for a white stone not listed as dead. Empty points and dead stones stay 0. Row i
     * and column j map to the 1-based position (i + 1, j + 1).
     */
    private void updateTerrain() {
        analysis.analyze();
        scoreHelper.update();
        LinkedList<BoardPoint> blackGroups = scoreHelper.getDeadStones(true);
        LinkedList<BoardPoint> whiteGroups = scoreHelper.getDeadStones(false);
        int[][] territory = new int[19][19];
        for (int i = 0; i < 19; i++) {
            for (int j = 0; j < 19; j++) {
                BoardPoint p = model.goBoard.getPosition(i + 1, j + 1);
                if (p == null) {
                    continue;
                }
                GamePiece piece = p.getPiece();
                if (piece == null) {
                    continue;
                }
                if (piece.isOwnedByPlayer1() && !blackGroups.contains(p)) {
                    territory[i][j] = 1;
                } else if (!piece.isOwnedByPlayer1() && !whiteGroups.contains(p)) {
                    territory[i][j] = -1;
                }
            }
        }
        // The grid is flattened row by row, so point (i, j) lands at index i * 19 + j; row 2,
        // column 3 becomes index 41.
        float[][] pots2d = MatrixUtils.toFloatMatrix(territory);
        float[] pots = new float[361];
        for (int i = 0; i < 19; i++) {
            System.arraycopy(pots2d[i], 0, pots, i * 19, 19);
        }
        int blackCount = 0;
        int whiteCount = 0;
        // Each value is scaled to hundredths and compared with the threshold times 100, which is
        // 40 at the set threshold. A value of 1.0 becomes 100 and counts for black, -1.0 becomes
        // -100 and counts for white, and 0 counts for neither.
        for (float pot : pots) {
            float pot100 = Math.round(pot * 100);
            if (pot100 < -model.terrainMapView.getThreshold() * 100) {
                whiteCount++;
            } else if (pot100 > model.terrainMapView.getThreshold() * 100) {
                blackCount++;
            }
        }
        blackTerritory = blackCount;
        whiteTerritory = whiteCount;
        Log.e("ToolbarSegment", "B:" + blackTerritory + " W:" + whiteTerritory);
        // Counting is already done at this point. The displayed map is then zeroed where a live
        // stone agrees with the feature board's value at the same flat index, so those points are
        // left unshaded.
        for (int i = 0; i < 19; i++) {
            for (int j = 0; j < 19; j++) {
                if (territory[i][j] == 1) {
                    if (model.featureBoard.getBoard()[i * 19 + j] == 1) {
                        pots[i * 19 + j] = 0;
                    }
                }
                if (territory[i][j] == -1) {
                    if (model.featureBoard.getBoard()[i * 19 + j] == -1) {
                        pots[i * 19 + j] = 0;
                    }
                }
            }
        }
        model.terrainMapView.setTerrainMap(pots);
    }

    /**
     * Clearing the map hides the overlay, and getInfoText falls back to showing captures.
     */
    private void hideTerrain() {
        if (model.terrainMapView.getTerrainMap() != null) {
            model.terrainMapView.setTerrainMap(null);
        }
    }

    /**
     * A pass is sent as the point (-1, -1), both to the engine and to the activity's move handler,
     * for the side currently to move.
     */
    private void passMove() {
        Point p = new Point(-1, -1);
        model.engine.playMove(p, model.blackToMove);
        ((BoardActivity) activity).onMove(p, model.blackToMove, false);
    }

    private void undoVisual(Move move, Set<Chain> capture) {
        restoreCapturedStones(move, capture);
    }

    /**
     * Undo goes in order through the engine, the feature board, and then the rules board. The view
     * restore is posted to the UI thread, since this also runs from the seek thread. The undone
     * move's colour becomes the side to move; undoing a black stone gives black the turn again.
     */
    private void undoMove() {
        model.engine.undo(false);

        final Pair<Move, Chain> pair = model.featureBoard.undoInternal(false);
        model.goBoard.undo();
        Move move = pair.first;
        Set<Chain> capture = move.getCaptured();
        runOnUiThread(() -> undoVisual(move, capture));
        model.blackToMove = move.getStone().color == StoneColor.BLACK;
    }

    /**
     * Does nothing when there is no feature board, the game is finished, or there is no earlier
     * move.
     */
    private void undoAndRefresh() {
        if (model.featureBoard == null
                || model.featureBoard.getGame().isFinished()
                || !model.featureBoard.getGame().hasPast()) {
            return;
        }
        model.boardView.setHighlightIntersection(null);
        undoMove();
        model.featureBoard.updateFeature();
        Move currentMove = model.featureBoard.getCurrentMove();
        if (currentMove != null) {
            model.boardView.setHighlightStone(currentMove.getStone());
        }
        updateProgressBar();
        ((BoardActivity) activity).startClock();
        updateMarkups();
    }

    /**
     * Runs on the seek thread. The loop stops early if the history runs out before the requested
     * count. The features are recomputed once after the loop rather than per move, and a count of
     * 0 skips that step.
     */
    private void undoMoves(int move) {
        if (model.featureBoard == null
                || model.featureBoard.getGame().isFinished()
                || !model.featureBoard.getGame().hasPast()) {
            return;
        }
        runOnUiThread(() -> clearHighlightLater());
        for (int i = 0; i < move; i++) {
            if (!model.featureBoard.getGame().hasPast()) {
                break;
            }
            undoMove();
        }
        if (move != 0) {
            model.featureBoard.updateFeature();
        }
        runOnUiThread(() -> updateMarkups());
    }

    /**
     * The Markup constants hold their intersections themselves, so each one is cleared before the
     * current move's SGF markups are added again. SGF moves are indexed from 0, which is why the
     * current move number is reduced by one: move 1 reads mMoves[0], and move 0 gets no markup.
     */
    private void updateMarkups() {
        if (model.sgf == null || model.sgf.mMoves.isEmpty()) {
            return;
        }
        model.boardView.clearMarkups();
        Markup.CIRCLE.clearIntersections();
        Markup.SQUARE.clearIntersections();
        Markup.MARK.clearIntersections();
        Markup.TRIANGLE.clearIntersections();
        Markup.LABEL.clearIntersections();
        int moveNumber = model.featureBoard.getCurrentMoveNumber() - 1;
        if (moveNumber < 0 || moveNumber >= model.sgf.mMoves.size()) {
            return;
        }
        SGFMove sgfMove = model.sgf.mMoves.get(moveNumber);
        if (sgfMove.mMarkupTokens == null) {
            return;
        }
        for (MarkupToken token : sgfMove.mMarkupTokens) {
            Iterator<cn.garlavik.lib.sgf.Point> points = token.getPoints();
            while (points.hasNext()) {
                cn.garlavik.lib.sgf.Point point = points.next();
                // SGF points are 1-based, while board intersections start at 0.
                Intersection intersection = new Intersection(point.x - 1, point.y - 1);
                if (token instanceof CircleToken) {
                    model.boardView.addMarkup(Markup.CIRCLE.addIntersection(intersection));
                } else if (token instanceof SquareToken) {
                    model.boardView.addMarkup(Markup.SQUARE.addIntersection(intersection));
                } else if (token instanceof MarkToken) {
                    model.boardView.addMarkup(Markup.MARK.addIntersection(intersection));
                } else if (token instanceof TriangleToken) {
                    model.boardView.addMarkup(Markup.TRIANGLE.addIntersection(intersection));
                } else if (token instanceof LabelToken) {
                    model.boardView.addMarkup(Markup.LABEL.addIntersection(intersection).putLabel(intersection, ((LabelToken) token).getLabel(point)));
                }
            }
        }
    }

    /**
     * Mirrors undoMoves, stepping forward while a future move exists.
     */
    private void redoMoves(int move) {
        if (model.featureBoard == null
                || model.featureBoard.getGame().isFinished()
                || !model.featureBoard.getGame().hasFuture()) {
            return;
        }
        runOnUiThread(() -> clearHighlight());
        for (int i = 0; i < move; i++) {
            if (!model.featureBoard.getGame().hasFuture()) {
                break;
            }
            redoMove();
        }
        if (move != 0) {
            model.featureBoard.updateFeature();
        }
        runOnUiThread(() -> updateMarkups());
    }

    /**
     * Returns the number of captured chains, not stones, for redoAndRefresh to pick a sound. A
     * pass or an empty redo returns 0. The side to move is taken from the next recorded move's
     * colour when there is one; otherwise it becomes the opposite of the move just replayed.
     */
    private int redoMove() {
        FeatureBoard featureBoard = model.featureBoard;
        Move move = featureBoard.redoInternal(false);
        if (move != null) {
            if (move.getStone().isPassStone()) {
                model.engine.playMove(new Point(-1, -1), move.getStone().color == StoneColor.BLACK);

                // The pass on the rules board uses model.blackToMove as it was before the update
                // below.
                model.goBoard.makeMove(MoveFactory.createPassMove(model.blackToMove));
                Move next = model.featureBoard.getNextMove();
                if (next != null) {
                    model.blackToMove = next.getStone().color == StoneColor.BLACK;
                } else {
                    model.blackToMove = move.getStone().color != StoneColor.BLACK;
                }
                return 0;
            }
            Intersection intersection = move.getStone().intersection;
            model.engine.playMove(new Point(intersection.x, intersection.y), move.getStone().color == StoneColor.BLACK);

            // The rules board takes a 1-based location with y first, matching the getPosition(i +
            // 1, j + 1) reads in updateTerrain.
            model.goBoard.makeMove(MoveFactory.createMove(new IntLocation(intersection.y + 1, intersection.x + 1), new GoStone(move.getStone().color == StoneColor.BLACK)));
            Move next = model.featureBoard.getNextMove();
            if (next != null) {
                model.blackToMove = next.getStone().color == StoneColor.BLACK;
            } else {
                model.blackToMove = move.getStone().color != StoneColor.BLACK;
            }
            Set<Chain> capture = move.getCaptured();
            runOnUiThread(() -> redoVisual(move, capture));
            return capture.size();
        }
        return 0;
    }

    /**
     * After a single step forward, plays the move sound if enabled. Captures play a second sound
     * by chain count: 1 or 2 chains give the normal capture sound, 3 or more give the one for many
     * captures.
     */
    private void redoAndRefresh() {
        if (model.featureBoard == null
                || model.featureBoard.getGame().isFinished()
                || !model.featureBoard.getGame().hasFuture()) {
            return;
        }
        model.boardView.setHighlightIntersection(null);
        int capture = redoMove();
        model.featureBoard.updateFeature();
        Move currentMove = model.featureBoard.getCurrentMove();
        if (currentMove != null) {
            model.boardView.setHighlightStone(currentMove.getStone());
        }
        updateProgressBar();
        ((BoardActivity) activity).startClock();
        if (model.moveSoundOn) {
            SoundPlayer.getInstance().play(BaseApplication.instance, model.boardView.getGoTheme().soundTheme.moveSound);
        }
        if (capture > 0 && model.captureSoundOn) {
            if (capture <= 2) {
                SoundPlayer.getInstance().play(BaseApplication.instance, model.boardView.getGoTheme().soundTheme.captureSound);
            } else {
                SoundPlayer.getInstance().play(BaseApplication.instance, model.boardView.getGoTheme().soundTheme.captureManySound);
            }
        }
        updateMarkups();
    }

    private void redoVisual(Move move, Set<Chain> capture) {
        placeStoneAndRemoveCaptures(move, capture);
    }

    /**
     * Reverses a move on the view: the played stone goes away and every stone of each captured
     * chain comes back.
     */
    private void restoreCapturedStones(Move move, Set<Chain> capture) {
        model.boardView.removeStone(move.getStone());
        for (Chain chain : capture) {
            for (Stone stone : chain.getStones()) {
                model.boardView.addStone(stone);
            }
        }
    }

    /**
     * The slider maximum is the history's max plus one; a max of 120 gives a slider up to 121. It
     * is disabled only when that sum is not positive.
     */
    private void updateProgressBar() {
        int size = model.featureBoard.getGame().getHistory().getMax() + 1;
        if (size > 0) {
            moveSlider.setEnabled(true);
            moveSlider.setMax(size);
            moveSlider.setProgress(model.featureBoard.getCurrentMoveNumber());
        } else {
            moveSlider.setEnabled(false);
        }
    }

    /**
     * Called once the engine opens. The pause button label reflects whether analysis is already
     * running.
     */
    private void resetButtons() {
        pauseButton.setEnabled(true);
        if (model.engine.isAnalysing()) {
            pauseButton.setText(R.string.pause);
        } else {
            pauseButton.setText(R.string.analyse);
        }
        passButton.setEnabled(true);
        prevButton.setEnabled(true);
        nextButton.setEnabled(true);
        updateProgressBar();
    }

    private void clearHighlight() {
        model.boardView.setHighlightIntersection(null);
    }

    /**
     * Does the same as clearHighlight; undoMoves posts this one and redoMoves posts the other.
     */
    private void clearHighlightLater() {
        model.boardView.setHighlightIntersection(null);
    }

    /**
     * Applies a move on the view: the played stone is added and every stone of each captured chain
     * is removed.
     */
    private void placeStoneAndRemoveCaptures(Move move, Set<Chain> capture) {
        model.boardView.addStone(move.getStone());
        for (Chain chain : capture) {
            for (Stone stone : chain.getStones()) {
                model.boardView.removeStone(stone);
            }
        }
    }
}
