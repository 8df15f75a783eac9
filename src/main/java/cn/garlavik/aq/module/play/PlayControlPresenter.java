/*
 * Drives the play screen's controls: pass and resign with confirmation dialogs, stepping and
 * seeking through move history, an expandable panel, and a territory overlay whose counts feed the
 * status text. Every action works on the shared PlayState, which holds the feature board's game
 * history, goBoard (used for territory analysis), the board view and the GTP engines. Undo and
 * redo move up to two moves at a time and keep the engine, feature board, goBoard and board view
 * in step. Seeking runs on a background thread and posts view changes to the UI thread. GTP turn
 * and stop events refresh the buttons, board changes drop the overlay, and onDestroy removes both
 * listeners.
 */
package cn.garlavik.aq.module.play;

import android.content.DialogInterface;
import android.graphics.Point;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.core.model.Chain;
import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.Move;
import cn.garlavik.aq.module.common.BoardActivity;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.MatrixUtils;
import cn.garlavik.aq.util.SeekChangeListener;
import cn.garlavik.aq.view.TerrainMapView;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.presenter.BasePresenter;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.Stone;
import cn.garlavik.lib.board.StoneColor;
import cn.garlavik.lib.board.sound.SoundPlayer;
import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.common.board.GamePiece;
import cn.garlavik.lib.game.board.common.geometry.IntLocation;
import cn.garlavik.lib.game.board.go.analysis.GoAnalyzer;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.game.board.go.territory.TerritoryTracker;
import cn.garlavik.lib.gtp.GameListener;
import cn.garlavik.lib.gtp.GtpEngine;

import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * 棋盘控制器
 */
public class PlayControlPresenter extends BasePresenter<PlayState> implements BoardView.BoardChangeListener, GameListener {

    private Button passButton;
    private Button resignButton;
    private Button prevButton;
    private Button nextButton;
    private Button moyoButton;
    private ImageView expandButton;
    private ExpandableLayout expandableLayout;
    private IndicatorSeekBar progressBar;

    /**
     * Both the analyzer and the tracker are built on model.goBoard, so undoMove and redoMove must
     * keep goBoard matching the feature board or the territory map goes stale.
     */
    private GoAnalyzer territoryAnalyzer;
    private TerritoryTracker territoryTracker;
    /**
     * These counts come from the last showTerritoryMap call and are shown by getStatusText only
     * while the overlay is visible.
     */
    private int blackTerritory;
    private int whiteTerritory;

    /**
     * initViews runs in the constructor, so the layout and model.boardView, goBoard and gtpClient
     * must already exist.
     */
    public PlayControlPresenter(BaseActivity activity, PlayState model) {
        super(activity, model);

        initViews();
    }

    private void initViews() {
        passButton = (Button) findView(R.id.pass);
        passButton.setOnClickListener(this::onPassClick);

        resignButton = (Button) findView(R.id.resign);
        resignButton.setOnClickListener(this::onResignClick);

        prevButton = (Button) findView(R.id.prev);
        prevButton.setOnClickListener(this::onPrevClick);

        nextButton = (Button) findView(R.id.next);
        nextButton.setOnClickListener(this::onNextClick);

        moyoButton = (Button) findView(R.id.moyo);
        moyoButton.setOnClickListener(this::onMoyoClick);

        expandButton = (ImageView) findView(R.id.expand);
        expandButton.setOnClickListener(this::onExpandClick);
        expandableLayout = (ExpandableLayout) findView(R.id.expandable_layout);

        progressBar = (IndicatorSeekBar) findView(R.id.progress);
        // The bar stays disabled until updateProgress finds a running engine, a playable game and
        // no pending move.
        progressBar.setEnabled(false);
        progressBar.setOnSeekChangeListener(new SeekChangeListener() {

            @Override
            public void onStopTracking(IndicatorSeekBar seekBar) {
                // The seek is applied only when the user releases the bar, not while dragging.
                int currentNumber = model.featureBoard.getCurrentMoveNumber();
                int targetNumber = seekBar.getProgress();
                if (currentNumber - targetNumber == 0) {
                    return;
                }

                // The loading indicator is hidden again in onSeekDone after the thread finishes.
                activity.showLoading(R.string.waiting);

                // The undo and redo loops run off the UI thread; they post their board-view
                // changes with runOnUiThread.
                new Thread() {

                    @Override
                    public void run() {
                        if (currentNumber < targetNumber) {
                            // Each undoMove or redoMove step covers two moves (the human's and the
                            // engine's), so the difference is halved; a difference of 5 replays 2
                            // steps and an odd leftover move is dropped (the bar is then set
                            // back to the board's move in onSeekDone).
                            redoMoves((Math.abs(currentNumber - targetNumber) / 2));
                        } else if (currentNumber > targetNumber) {
                            undoMoves((Math.abs(currentNumber - targetNumber) / 2));
                        }
                        runOnUiThread(this::onSeekDone);
                    }

                    // updateProgress resets the bar to the board's real move number, which covers
                    // any leftover odd move and any early stop in the loops.
                    private void onSeekDone() {
                        activity.hideLoading();
                        updateProgress();
                        Move currentMove = model.featureBoard.getCurrentMove();
                        if (currentMove != null) {
                            model.boardView.setHighlightStone(currentMove.getStone());
                        }
                        ((BoardActivity) activity).startClock();
                    }
                }.start();
            }
        });

        // The view is stored in the model so that showTerritoryMap, onMoyoClick and getStatusText
        // all read the same overlay state.
        model.terrainMapView = (TerrainMapView) findView(R.id.terrain_map);
        model.terrainMapView.setBlackAreaColor(model.boardView.getGoTheme().terrainTheme.blackAreaColor);
        model.terrainMapView.setWhiteAreaColor(model.boardView.getGoTheme().terrainTheme.whiteAreaColor);
        model.terrainMapView.setDisplayCoordinate(model.boardView.isDisplayCoordinate());
        // showTerritoryMap counts a cell for a side only when its value goes past this threshold
        // in that side's direction.
        model.terrainMapView.setThreshold(0.4f);

        territoryAnalyzer = new GoAnalyzer(model.goBoard);
        territoryTracker = new TerritoryTracker(model.goBoard);

        // Both registrations are removed in onDestroy.
        model.gtpClient.addListener(this);
        model.boardView.addBoardChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        model.gtpClient.removeListener(this);
        model.boardView.removeBoardChangeListener(this);
    }

    /**
     * Pass
     */
    private void onPassClick(View view) {
        showPassDialog();
    }

    private void showPassDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(R.string.dialog_do_you_pass_message);
        builder.setPositiveButton(R.string.dialog_ok, (dialog, id) -> onPassConfirmed(dialog, id));
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    private void onPassConfirmed(DialogInterface dialog, int id) {
        playPass();
    }

    /**
     * 弃权
     */
    private void playPass() {
        // The (-1, -1) point goes to the engine reference on the human's color, with the flag true
        // when the human is black. hasPendingMove disables the buttons until the next refresh.
        if (model.config.mIsHumanBlack) {
            model.blackEngine.play(new Point(-1, -1), true);
        } else {
            model.whiteEngine.play(new Point(-1, -1), false);
        }
        model.hasPendingMove = true;
    }

    /**
     * 认输
     */
    private void onResignClick(View view) {
        showResignDialog();
    }

    private void showResignDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(R.string.dialog_do_you_resign_message);
        builder.setPositiveButton(R.string.dialog_ok, (dialog, id) -> onResignConfirmed(dialog, id));
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }

    private void onResignConfirmed(DialogInterface dialog, int id) {
        playResign();
    }

    /**
     * 投子认负
     */
    private void playResign() {
        // This sends (-3, -3) instead of the pass point and, unlike playPass, leaves
        // hasPendingMove unchanged.
        if (model.config.mIsHumanBlack) {
            model.blackEngine.play(new Point(-3, -3), true);
        } else {
            model.whiteEngine.play(new Point(-3, -3), false);
        }
    }

    /**
     * 地形图
     */
    private void onMoyoClick(View view) {
        // A non-null terrain map means the overlay is showing, so the button toggles it.
        if (model.terrainMapView.getTerrainMap() != null) {
            clearTerritoryMap();
        } else {
            showTerritoryMap();
        }
        ((BoardActivity) activity).scheduleUpdate();
    }

    private void showTerritoryMap() {
        // The analysis runs before the tracker update, and only then are the dead-stone lists read
        // for black (true) and white (false).
        territoryAnalyzer.analyze();
        territoryTracker.update();
        LinkedList<BoardPoint> deadBlackStones = territoryTracker.getDeadStones(true);
        LinkedList<BoardPoint> deadWhiteStones = territoryTracker.getDeadStones(false);

        // Board positions are 1-based, so x + 1 and y + 1 map array cell [x][y] onto the 19x19
        // board. Cells stay 0 when empty, 1 for black stones and -1 for white stones; stones found
        // among the dead stones are left at 0.
        int[][] areaTerritory = new int[19][19];

        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 19; y++) {
                BoardPoint boardPoint = model.goBoard.getPosition(x + 1, y + 1);
                if (boardPoint != null) {
                    GamePiece gamePiece = boardPoint.getPiece();
                    if (gamePiece != null) {
                        if (gamePiece.isOwnedByPlayer1() && !deadBlackStones.contains(boardPoint)) {
                            areaTerritory[x][y] = 1;
                        } else if (!gamePiece.isOwnedByPlayer1() && !deadWhiteStones.contains(boardPoint)) {
                            areaTerritory[x][y] = -1;
                        }
                    }
                }
            }
        }

        // The matrix is converted with MatrixUtils, and its cells are then read as fractions of ±1
        // by the counting loop below.
        float[][] map = MatrixUtils.toFloatMatrix(areaTerritory);

        // The matrix is flattened row by row so that cell [x][y] lands at index x * 19 + y, e.g.
        // [2][5] becomes index 43.
        float[] terrainMap = new float[19 * 19];
        for (int x = 0; x < 19; x++) {
            System.arraycopy(map[x], 0, terrainMap, x * 19, 19);
        }

        // Each value is rounded to a percentage and compared with the threshold. With 0.4, a value
        // of 1 (100) counts for black, -1 (-100) counts for white, and 0 counts for neither.
        int blackScore = 0;
        int whiteScore = 0;
        for (float value : terrainMap) {
            int percent = Math.round(value * 100);
            if (percent < -model.terrainMapView.getThreshold() * 100) {
                whiteScore++;
            } else if (percent > model.terrainMapView.getThreshold() * 100) {
                blackScore++;
            }
        }
        blackTerritory = blackScore;
        whiteTerritory = whiteScore;
        // The totals are written to the log under the tag "ToolbarSegment".
        Log.e("ToolbarSegment", "B:" + blackTerritory + " W:" + whiteTerritory);

        // 归属与盘面棋子一致的位置不显示地形
        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 19; y++) {
                // Cells are zeroed here only after counting, so the zeroing changes the drawn
                // overlay but not blackTerritory or whiteTerritory.
                if (areaTerritory[x][y] == 1
                        && model.featureBoard.getBoard()[x * 19 + y] == 1) {
                    terrainMap[x * 19 + y] = 0;
                } else if (areaTerritory[x][y] == -1
                        && model.featureBoard.getBoard()[x * 19 + y] == -1) {
                    terrainMap[x * 19 + y] = 0;
                }
            }
        }

        model.terrainMapView.setTerrainMap(terrainMap);
    }

    private void clearTerritoryMap() {
        // Clearing to null hides the overlay, and getStatusText then falls back to showing
        // captures.
        if (model.terrainMapView.getTerrainMap() != null) {
            model.terrainMapView.setTerrainMap(null);
        }
    }

    /**
     * 后退
     */
    private void onPrevClick(View view) {
        goToPrevMove();
    }

    /**
     * 前进
     */
    private void onNextClick(View view) {
        goToNextMove();
    }

    /**
     * Nothing happens without a feature board, after the game has finished, or when there is no
     * past move to undo.
     */
    private void goToPrevMove() {
        if (model.featureBoard == null || model.featureBoard.getGame().isFinished()
                || !model.featureBoard.getGame().hasPast()) {
            return;
        }

        // The intersection highlight is cleared before undoing, then the highlight is moved to the
        // new current move's stone.
        model.boardView.setHighlightIntersection(null);

        undoMove();

        // updateFeature is called only after undoMove has changed the boards.
        model.featureBoard.updateFeature();

        Move currentMove = model.featureBoard.getCurrentMove();
        if (currentMove != null) {
            model.boardView.setHighlightStone(currentMove.getStone());
        }

        updateProgress();

        ((BoardActivity) activity).startClock();
    }

    private void goToNextMove() {
        if (model.featureBoard == null || model.featureBoard.getGame().isFinished()
                || !model.featureBoard.getGame().hasFuture()) {
            return;
        }

        model.boardView.setHighlightIntersection(null);

        // The return value is the number of chains captured by the last replayed stone, and it
        // picks the sound: 1 or 2 plays captureSound, 3 or more plays captureManySound.
        int captureNumber = redoMove();

        model.featureBoard.updateFeature();

        Move currentMove = model.featureBoard.getCurrentMove();
        if (currentMove != null) {
            model.boardView.setHighlightStone(currentMove.getStone());
        }

        updateProgress();

        ((BoardActivity) activity).startClock();

        // The move sound plays on every step, and the capture sound is added only when the step
        // captured something.
        if (model.moveSoundOn) {
            SoundPlayer.getInstance().play(BaseApplication.instance, model.boardView.getGoTheme().soundTheme.moveSound);
        }
        if (captureNumber > 0 && model.captureSoundOn) {
            SoundPlayer.getInstance().play(BaseApplication.instance, captureNumber <= 2 ? model.boardView.getGoTheme().soundTheme.captureSound : model.boardView.getGoTheme().soundTheme.captureManySound);
        }
    }

    /**
     * This runs on the seek thread. The loop stops early once the history runs out, and an i of 0
     * skips updateFeature.
     */
    private void undoMoves(int i) {
        if (model.featureBoard == null || model.featureBoard.getGame().isFinished()
                || !model.featureBoard.getGame().hasPast()) {
            return;
        }

        runOnUiThread(this::resetHighlight);
        for (int k = 0; k < i; k++) {
            if (model.featureBoard.getGame().hasPast()) {
                undoMove();
            } else {
                break;
            }
        }

        if (i != 0) {
            model.featureBoard.updateFeature();
        }
    }

    private void undoMove() {
        // The engine is the one on the side the human does not play. The local boards are rolled
        // back only if the engine accepts the undo.
        GtpEngine engine = !model.config.mIsHumanBlack ? model.blackEngine : model.whiteEngine;
        if (engine.undo(true)) {
            List<Pair> moves = new ArrayList<>();
            // Two entries are popped so that one undo takes back both the human's move and the
            // engine's reply; a null pair means the history ran out and stops the loop.
            moves.add(model.featureBoard.undoInternal(false));
            moves.add(model.featureBoard.undoInternal(false));

            for (Pair pair : moves) {
                if (pair == null) {
                    break;
                }
                model.goBoard.undo();

                Move move = (Move) pair.first;
                Set<Chain> unstrings = move.getCaptured();
                // The stone removal and the restoring of captured chains are posted to the UI
                // thread because this can run on the seek thread.
                runOnUiThread(() -> revertMove(move, unstrings));

                // The popped move's color is the side to move again.
                model.blackToMove = (move.getStone().color == StoneColor.BLACK);
            }
        }
    }

    /**
     * This replays up to two moves from the feature board. Each move is sent to the non-human
     * engine with a flag that is true for black and applied to goBoard, and the board-view changes
     * are posted to the UI thread.
     */
    private int redoMove() {
        List<Move> moves = new ArrayList<>();
        moves.add(model.featureBoard.redoInternal(false));
        moves.add(model.featureBoard.redoInternal(false));

        int captureNumber = 0;
        for (Move move : moves) {
            if (move == null) {
                break;
            }

            if (move.getStone().isPassStone()) {
                if (!model.config.mIsHumanBlack) {
                    model.blackEngine.play(new Point(-1, -1), move.getStone().color == StoneColor.BLACK);
                } else {
                    model.whiteEngine.play(new Point(-1, -1), move.getStone().color == StoneColor.BLACK);
                }

                // The pass move uses blackToMove before it is updated below, i.e. the side whose
                // turn it was.
                model.goBoard.makeMove(MoveFactory.createPassMove(model.blackToMove));

                Move nextMove = model.featureBoard.getNextMove();
                if (nextMove != null) {
                    model.blackToMove = (nextMove.getStone().color == StoneColor.BLACK);
                } else {
                    // With no next move, the turn passes to the opposite color of the move just
                    // replayed.
                    model.blackToMove = !(move.getStone().color == StoneColor.BLACK);
                }
            } else {
                Intersection position = move.getStone().intersection;
                if (!model.config.mIsHumanBlack) {
                    model.blackEngine.play(new Point(position.x, position.y), move.getStone().color == StoneColor.BLACK);
                } else {
                    model.whiteEngine.play(new Point(position.x, position.y), move.getStone().color == StoneColor.BLACK);
                }

                // goBoard is 1-based and takes the y coordinate first, so intersection (x=3, y=4)
                // becomes IntLocation(5, 4).
                model.goBoard.makeMove(MoveFactory.createMove(new IntLocation(position.y + 1, position.x + 1),
                        new GoStone(move.getStone().color == StoneColor.BLACK)));
                Move nextMove = model.featureBoard.getNextMove();
                if (nextMove != null) {
                    model.blackToMove = (nextMove.getStone().color == StoneColor.BLACK);
                } else {
                    model.blackToMove = !(move.getStone().color == StoneColor.BLACK);
                }

                Set<Chain> captured = move.getCaptured();
                runOnUiThread(() -> replayMove(move, captured));

                // The count is overwritten by each stone move, so the result is the capture count
                // of the last non-pass move replayed, or 0.
                captureNumber = captured.size();
            }
        }

        return captureNumber;
    }

    /**
     * This mirrors undoMoves for the forward direction, stopping when there is no future move.
     */
    private void redoMoves(int i) {
        if (model.featureBoard == null || model.featureBoard.getGame().isFinished()
                || !model.featureBoard.getGame().hasFuture()) {
            return;
        }

        runOnUiThread(this::resetHighlightAsync);
        for (int k = 0; k < i; k++) {
            if (model.featureBoard.getGame().hasFuture()) {
                redoMove();
            } else {
                break;
            }
        }

        if (i != 0) {
            model.featureBoard.updateFeature();
        }
    }

    /**
     * Undoing a move removes its stone and puts back every stone of the chains it had captured.
     */
    private void removeMoveFromBoard(Move move, Set<Chain> captured) {
        model.boardView.removeStone(move.getStone());

        for (Chain chain : captured) {
            for (Stone stone : chain.getStones()) {
                model.boardView.addStone(stone);
            }
        }
    }

    /**
     * Replaying a move is the inverse: the stone is added and the stones of every chain it
     * captured are removed.
     */
    private void placeMoveOnBoard(Move move, Set<Chain> captured) {
        model.boardView.addStone(move.getStone());

        for (Chain chain : captured) {
            for (Stone stone : chain.getStones()) {
                model.boardView.removeStone(stone);
            }
        }
    }

    private void revertMove(Move move, Set<Chain> captured) {
        removeMoveFromBoard(move, captured);
    }

    private void replayMove(Move move, Set<Chain> captured) {
        placeMoveOnBoard(move, captured);
    }

    private void resetHighlightAsync() {
        model.boardView.setHighlightIntersection(null);
    }

    private void resetHighlight() {
        model.boardView.setHighlightIntersection(null);
    }

    /**
     * 展开/收起
     */
    private void onExpandClick(View view) {
        // The arrow icon follows the panel state: down when collapsed, up when expanded.
        if (expandableLayout.isExpanded()) {
            expandableLayout.collapse();
            expandButton.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
        } else {
            expandableLayout.expand();
            expandButton.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
        }
    }

    private void updateButtons() {
        // All four buttons are disabled while the engine is not running, play is not allowed, or a
        // move is pending. Otherwise prev and next also require the non-human engine to be valid.
        if (!model.gtpClient.isRunning() || !model.canPlay || model.hasPendingMove) {
            passButton.setEnabled(false);
            resignButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        } else {
            passButton.setEnabled(true);
            resignButton.setEnabled(true);
            prevButton.setEnabled(!model.config.mIsHumanBlack ? model.blackEngine.isValid() : model.whiteEngine.isValid());
            nextButton.setEnabled(!model.config.mIsHumanBlack ? model.blackEngine.isValid() : model.whiteEngine.isValid());
        }

        updateProgress();
    }

    private void scheduleRefresh() {
        // Posting to the UI thread lets the GTP listener callbacks call this whatever thread they
        // run on.
        runOnUiThread(this::updateButtons);
    }

    private void updateProgress() {
        // The bar's range is 0 to max + 1, e.g. a max of 9 gives 0–10, and its position is set to
        // the current move number.
        int maxMoveNumber = model.featureBoard.getGame().getHistory().getMax();
        if ((maxMoveNumber + 1) > 0 && model.gtpClient.isRunning() && model.canPlay
                && !model.hasPendingMove) {

            progressBar.setEnabled(!model.config.mIsHumanBlack ? model.blackEngine.isValid() : model.whiteEngine.isValid());
            progressBar.setMax(maxMoveNumber + 1);
            progressBar.setProgress(model.featureBoard.getCurrentMoveNumber());
        } else {
            progressBar.setEnabled(false);
        }
    }

    public String getStatusText() {
        // The status shows the capture counts. While the overlay is shown, it shows the territory
        // counts instead, with komi added to white's count and the two parts shown in parentheses.
        Game game = model.featureBoard.getGame();

        String info = activity.getString(R.string.capture) + " " + getString(R.string.black_simple) + ":"
                + game.getBlacksCaptures() + " - " + getString(R.string.white_simple) + ":" + game.getWhitesCaptures();

        info = model.terrainMapView.getTerrainMap() != null
                ? activity.getString(R.string.moyo) + " " + getString(R.string.black_simple) + ":" + blackTerritory + " - "
                + getString(R.string.white_simple) + ":" + (whiteTerritory + game.getKomi()) + "("
                + whiteTerritory + "+" + game.getKomi() + ")"
                : info;

        return info;
    }

    @Override
    public void onBoardChanged() {
        // Any board change makes the territory counts stale, so the overlay is dropped before the
        // update is scheduled.
        clearTerritoryMap();
        ((BoardActivity) activity).scheduleUpdate();
    }

    @Override
    public void onTurn(boolean forBlack) {
        // Each new turn re-evaluates which buttons and seek actions are allowed.
        scheduleRefresh();
    }

    @Override
    public void onStopped() {
        // A stopped engine makes updateButtons disable the controls and the seek bar.
        scheduleRefresh();
    }
}
