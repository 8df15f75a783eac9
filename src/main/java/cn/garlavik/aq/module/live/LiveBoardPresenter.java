/*
 * Drives a live game-review board screen. It wires the navigation, pause, variation, terrain and
 * expand controls, and keeps three positions in step with the BoardView: model.featureBoard holds
 * the game history, model.engine is the GTP analyser, and model.goBoard feeds the territory tools.
 * Single steps go through redoMove and undoMove on the UI thread. Seek-bar jumps and leaving a
 * variation run many steps on a worker thread, then post the highlight, branch links and analysis
 * resume to the UI thread. Variation mode keeps a clone of featureBoard in snapshotBoard and puts
 * it back on exit. The controls are enabled once the engine is ready, through waitForEngine
 * polling or onOpen.
 */
package cn.garlavik.aq.module.live;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.garlavik.aq.common.crawler.yike.LiveSGFDetailBranch;
import cn.garlavik.aq.common.crawler.yike.LiveSGFDetailBranches;
import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.core.engine.AnalyseListener;
import cn.garlavik.aq.core.model.Chain;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.Move;
import cn.garlavik.aq.module.common.BoardActivity;
import cn.garlavik.aq.resource.R;
import cn.garlavik.aq.util.MatrixUtils;
import cn.garlavik.aq.util.SeekChangeListener;
import cn.garlavik.aq.view.TerrainMapView;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.presenter.BasePresenter;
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
import cn.garlavik.lib.sgf.tokens.AddBlackToken;
import cn.garlavik.lib.sgf.tokens.AddWhiteToken;
import cn.garlavik.lib.sgf.tokens.CircleToken;
import cn.garlavik.lib.sgf.tokens.LabelToken;
import cn.garlavik.lib.sgf.tokens.MarkToken;
import cn.garlavik.lib.sgf.tokens.MarkupToken;
import cn.garlavik.lib.sgf.tokens.SquareToken;
import cn.garlavik.lib.sgf.tokens.TriangleToken;

import com.warkiz.widget.IndicatorSeekBar;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Live板的逻辑部分
 */
public class LiveBoardPresenter extends BasePresenter<LiveAnalyseView>
    implements AnalyseListener, BoardView.BoardChangeListener {
    
    /**
     * Its progress is a move number in the same units as featureBoard.getCurrentMoveNumber().
     * updateProgress enables it outside variation mode and keeps it disabled inside.
     */
    private IndicatorSeekBar progressSeekBar;
    
    private Button prevButton;
    
    private Button nextButton;
    
    /**
     * Its label follows the engine's own analysing state, so it reads pause while analysis runs
     * and analyse while it is stopped.
     */
    private Button pauseButton;
    
    /**
     * Toggles variation mode. Its label switches between R.string.restore (inside a variation) and
     * R.string.tewari (outside).
     */
    private Button variationButton;
    
    private ExpandableLayout expandableLayout;
    
    private ImageView expandIcon;
    
    /**
     * Toggles the terrain overlay. Whether a terrain map is set on the view is the only on/off
     * state for it.
     */
    private Button terrainButton;
    
    /** 计算形势的工具 */
    private GoAnalyzer analyzer;
    
    /** 计算形势的工具 */
    private TerritoryTracker territoryTracker;
    
    /** 计算形势的结果 */
    private int blackTerritory;
    
    /** 计算形势的结果 */
    private int whiteTerritory;
    
    /** 变例前的备份 */
    private FeatureBoard snapshotBoard;
    
    /**
     * initViews runs at once and reads model.boardView, model.goBoard and model.featureBoard, so
     * the model must hold them before this constructor is called. model.engine may be null.
     */
    public LiveBoardPresenter(BaseActivity baseActivity, LiveAnalyseView view) {
        super(baseActivity, view);
        initViews();
    }
    
    private void initViews() {
        variationButton = (Button) findView(R.id.tewari);
        variationButton.setOnClickListener(this::toggleVariation);
        pauseButton = (Button) findView(R.id.pause);
        pauseButton.setOnClickListener(this::togglePause);
        prevButton = (Button) findView(R.id.prev);
        prevButton.setOnClickListener(this::goPrev);
        nextButton = (Button) findView(R.id.next);
        nextButton.setOnClickListener(this::goNext);
        terrainButton = (Button) findView(R.id.moyo);
        terrainButton.setOnClickListener(this::toggleTerrain);
        
        expandIcon = (ImageView) findView(R.id.expand);
        expandIcon.setOnClickListener(this::toggleExpand);
        expandableLayout = (ExpandableLayout) findView(R.id.expandable_layout);
        
        // The seek bar starts disabled and is only enabled by updateProgress, which resetControls
        // calls once the engine is ready.
        progressSeekBar = (IndicatorSeekBar) findView(R.id.progress);
        progressSeekBar.setEnabled(false);
        progressSeekBar.setOnSeekChangeListener(new SeekChangeListener() {
            // Every path through onStopTracking resumes the engine, so a pause made here never
            // outlasts the drag.
            @Override
            public void onStartTracking(IndicatorSeekBar seekBar) {
                // 拖动时暂停分析
                super.onStartTracking(seekBar);
                model.engine.pause();
            }
            
            @Override
            public void onStopTracking(IndicatorSeekBar seekBar) {
                // 跳转到拖动的位置，释放后开始分析
                int currentFeatureMoveNum = model.featureBoard.getCurrentMoveNumber();
                // Example: the board is at move 40. Dragging to 25 undoes 15 moves, and dragging
                // to 60 redoes 20 moves.
                int value = seekBar.getProgress();
                // Analysis simply resumes when the target equals the current move, or when
                // variation mode is on, because the history must not be moved under a variation.
                if (currentFeatureMoveNum - value == 0 || model.analysing) {
                    model.engine.resumeAnalyse();
                    
                } else {
                    // Replaying many moves through engine, featureBoard and goBoard can take a
                    // while, so it runs on a worker thread behind a loading indicator. Stone
                    // changes are posted back to the UI thread.
                    activity.showLoading(R.string.waiting);
                    new Thread() {
                        @Override
                        public void run() {
                            if (currentFeatureMoveNum < value) {
                                redoMoves(Math.abs(currentFeatureMoveNum - value));
                                
                            } else if (currentFeatureMoveNum > value) {
                                undoMoves(Math.abs(currentFeatureMoveNum - value));
                            }
                            
                            // Resuming is deferred until here so that the engine only analyses the
                            // final position, after every undo or play call has been sent to it.
                            runOnUiThread(() -> {
                                activity.hideLoading();
                                
                                // 跳转一步落子提示
                                Move currentMove = model.featureBoard.getCurrentMove();
                                if (currentMove != null) {
                                    model.boardView.setHighlightStone(currentMove.getStone());
                                }
                                
                                // 在下一步显示分支
                                showBranches();
                                
                                model.engine.resumeAnalyse();
                                
                                // 启动计时
                                ((BoardActivity) activity).startClock();
                            });
                        }
                    }.start();
                }
            }
        });
        
        model.terrainMapView = (TerrainMapView) findView(R.id.terrain_map);
        model.terrainMapView.setBlackAreaColor(model.boardView.getGoTheme().terrainTheme.blackAreaColor);
        model.terrainMapView.setWhiteAreaColor(model.boardView.getGoTheme().terrainTheme.whiteAreaColor);
        model.terrainMapView.setDisplayCoordinate(model.boardView.isDisplayCoordinate());
        // With 0.4, computeTerritory counts a point for a side only when its rounded value is
        // beyond ±40 percent.
        model.terrainMapView.setThreshold(0.4f);
        
        // Both tools read model.goBoard, which redoMove and undoMove keep at the same move as
        // featureBoard.
        analyzer = new GoAnalyzer(model.goBoard);
        territoryTracker = new TerritoryTracker(model.goBoard);
        
        // Without an engine, no listener is registered and no polling starts, so resetControls is
        // never reached from here and the buttons keep whatever enabled state the layout gives
        // them.
        if (model.engine != null) {
            model.engine.addClientListener(this);
            // The analyser starts before this presenter listens and may open meanwhile, its onOpen
            // passing this presenter by: the controls also wait for it here
            waitForEngine();
        }
        // Registered so that any board change clears a terrain map that no longer fits the
        // position.
        model.boardView.addBoardChangeListener(this);
    }
    
    /**
     * model.analysing is the variation-mode flag. It is flipped first so that startVariation,
     * exitVariation and updateProgress all see the new value.
     */
    private void toggleVariation(View view) {
        model.analysing = !model.analysing;
        if (model.analysing) {
            startVariation();
        } else {
            exitVariation();
        }
    }
    
    /**
     * The clone is a separate board, so moves played in the variation leave the backup unchanged.
     * stepBack and undoMoves use its move number as the lower limit.
     */
    private void startVariation() {
        variationButton.setText(R.string.restore);
        try {
            // 备份棋盘
            snapshotBoard = model.featureBoard.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // With model.analysing now true, this disables the seek bar.
        updateProgress();
    }
    
    /**
     * The engine is paused before the moves are replayed so that it is not analysing while they
     * are being undone.
     */
    private void exitVariation() {
        variationButton.setText(R.string.tewari);
        model.engine.pause();
        
        // 还原棋盘
        int currentFeatureMoveNum = model.featureBoard.getCurrentMoveNumber();
        // Moves played inside the variation are replayed or undone until the engine and goBoard
        // are back at the snapshot's move number, before the snapshot replaces model.featureBoard.
        int value = snapshotBoard.getCurrentMoveNumber();
        // Example: the snapshot is at move 30 and the variation reached 34, so 4 moves are undone.
        // If both are 30, nothing is replayed and the backup is swapped straight back.
        if (currentFeatureMoveNum - value == 0) {
            model.boardView.setHighlightIntersection(null);
            model.engine.resumeAnalyse();
            // Swapped only after any replay, because undoMoves and redoMoves work on
            // model.featureBoard. With analysing now false, updateProgress re-enables the seek
            // bar.
            model.featureBoard = snapshotBoard;
            snapshotBoard = null;
            updateProgress();
            
        } else {
            activity.showLoading(R.string.waiting);
            new Thread() {
                @Override
                public void run() {
                    if (currentFeatureMoveNum < value) {
                        redoMoves(Math.abs(currentFeatureMoveNum - value));
                        
                    } else if (currentFeatureMoveNum > value) {
                        undoMoves(Math.abs(currentFeatureMoveNum - value));
                    }
                    
                    runOnUiThread(() -> {
                        activity.hideLoading();
                        
                        // 跳转一步落子提示
                        Move currentMove = model.featureBoard.getCurrentMove();
                        if (currentMove != null) {
                            model.boardView.setHighlightStone(currentMove.getStone());
                        }
                        
                        // 在下一步显示分支
                        showBranches();
                        
                        model.engine.resumeAnalyse();
                        
                        // 启动计时
                        ((BoardActivity) activity).startClock();
                        
                        // 变例内的恢复备份棋盘
                        model.featureBoard = snapshotBoard;
                        snapshotBoard = null;
                        updateProgress();
                    });
                }
            }.start();
        }
    }
    
    /**
     * Decides from the engine's own state instead of a field, so the label stays right even if
     * analysis was stopped elsewhere.
     */
    private void togglePause(View view) {
        if (model.engine.isAnalysing()) {
            model.engine.stopAnalyse();
            pauseButton.setText(R.string.analyse);
        } else {
            model.engine.startAnalyse(0);
            pauseButton.setText(R.string.pause);
            // 启动计时
            ((BoardActivity) activity).startClock();
        }
    }
    
    private void goPrev(View view) {
        stepBack();
    }
    
    private void goNext(View view) {
        stepForward();
    }
    
    /**
     * A non-null terrain map means the overlay is on. Toggling also changes what getStatusText
     * shows.
     */
    private void toggleTerrain(View view) {
        if (model.terrainMapView.getTerrainMap() != null) {
            clearTerritory();
        } else {
            computeTerritory();
        }
        // 刷新棋盘
        ((BoardActivity) activity).scheduleUpdate();
    }
    
    private void toggleExpand(View view) {
        if (expandableLayout.isExpanded()) {
            expandableLayout.collapse();
            expandIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
        } else {
            expandableLayout.expand();
            expandIcon.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
        }
    }
    
    /**
     * The overlay is dropped on every change instead of being recomputed. The user toggles again
     * to see fresh territory.
     */
    @Override
    public void onBoardChanged() {
        // 无论形势判断是否开启，都清空
        clearTerritory();
        // 刷新棋盘
        ((BoardActivity) activity).scheduleUpdate();
    }
    
    /**
     * The engine callback may arrive off the UI thread, and resetControls touches views, so it is
     * posted.
     */
    @Override
    public void onOpen(GtpEngine engine) {
        runOnUiThread(this::resetControls);
    }
    
    /**
     * Shows the SGF markup stored for the current move. Move number n reads parsed move index n-1,
     * so the starting position (move 0) gets none.
     */
    public void showMarkup() {
        if (model.sgf == null || model.sgf.mMoves.isEmpty()) {
            return;
        }
        model.boardView.clearMarkups();
        
        // The Markup shapes are shared holders of intersections. They are emptied before each
        // refill, or the previous move's marks would pile up.
        Markup.CIRCLE.clearIntersections();
        Markup.SQUARE.clearIntersections();
        Markup.MARK.clearIntersections();
        Markup.TRIANGLE.clearIntersections();
        Markup.LABEL.clearIntersections();
        int currentMoveNumber = model.featureBoard.getCurrentMoveNumber();
        int index = currentMoveNumber - 1;
        // The board markup is already cleared at this point, so a move without SGF data shows an
        // empty board of marks.
        if (index < 0 || index >= model.sgf.mMoves.size()) {
            return;
        }
        SGFMove move = model.sgf.mMoves.get(index);
        if (move.mMarkupTokens == null) {
            return;
        }
        for (MarkupToken token : move.mMarkupTokens) {
            Iterator<cn.garlavik.lib.sgf.Point> iterator = token.getPoints();
            while (iterator.hasNext()) {
                cn.garlavik.lib.sgf.Point tokenPoint = iterator.next();
                // SGF points are 1-based and board intersections are 0-based, so the SGF point
                // (4,4) becomes intersection (3,3).
                Intersection intersection = new Intersection(tokenPoint.x - 1,
                    tokenPoint.y - 1);
                if (token instanceof CircleToken) {
                    model.boardView.addMarkup(Markup.CIRCLE.addIntersection(intersection));
                } else if (token instanceof SquareToken) {
                    model.boardView.addMarkup(Markup.SQUARE.addIntersection(intersection));
                } else if (token instanceof MarkToken) {
                    model.boardView.addMarkup(Markup.MARK.addIntersection(intersection));
                } else if (token instanceof TriangleToken) {
                    model.boardView.addMarkup(Markup.TRIANGLE.addIntersection(intersection));
                } else if (token instanceof LabelToken) {
                    // Each label point gets its own text from the token.
                    model.boardView.addMarkup(Markup.LABEL.addIntersection(intersection)
                        .putLabel(intersection, ((LabelToken) token).getLabel(tokenPoint)));
                }
            }
        }
    }
    
    /**
     * The listeners are removed so that the engine and the board view stop calling back into a
     * destroyed screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (model.engine != null) {
            model.engine.removeClientListener(this);
        }
        
        model.boardView.removeBoardChangeListener(this);
    }
    
    /**
     * The history maximum plus one becomes the seek range. Example: a max of 120 gives
     * setMax(121), with progress at the current move number.
     */
    public void updateProgress() {
        final int count = model.featureBoard.getGame().getHistory().getMax() + 1;
        if (count <= 0 || model.analysing) {
            progressSeekBar.setEnabled(false);
        } else {
            progressSeekBar.setEnabled(true);
            progressSeekBar.setMax(count);
            progressSeekBar.setProgress(model.featureBoard.getCurrentMoveNumber());
        }
    }
    
    /**
     * A valid index gives that move's comment, or an empty text when it is blank. Any other index,
     * such as -1 at the game start, falls back to the game-level comment. HTML in the comments is
     * rendered.
     */
    private Spanned getCommentText(int index) {
        if (index >= 0 && index < model.sgf.mMoves.size()) {
            String comment = model.sgf.mMoves.get(index).mComment;
            if (!TextUtils.isEmpty(comment)) {
                return Html.fromHtml(comment);
            }
        } else if (!TextUtils.isEmpty(model.sgf.mComment)) {
            return Html.fromHtml(model.sgf.mComment);
        }
        return new SpannableString("");
    }
    
    /**
     * Branches are looked up by the current move number as a string (index + 1). The text lists
     * each branch name on its own line, then a blank line, then the comment.
     */
    public void showBranches() {
        if (model.sgf == null || model.sgf.mMoves.isEmpty()) {
            return;
        }
        int index = model.featureBoard.getCurrentMoveNumber() - 1;
        
        SpannableString text;
        LiveSGFDetailBranches detailBranches = (LiveSGFDetailBranches) model.sgf.mExtra;
        if (detailBranches != null) {
            List<LiveSGFDetailBranch> branches = detailBranches.get(String.valueOf(index + 1));
            if (branches != null) {
                StringBuilder stringBuilder = new StringBuilder();
                for (LiveSGFDetailBranch branch : branches) {
                    stringBuilder.append(branch.getBranchName()).append("\n");
                }
                text = new SpannableString(stringBuilder.append("\n").append(getCommentText(index)).toString());
                
                // sp and ep mark where each name sits in the text. ep is sp plus the name's
                // length, and the next sp skips the newline. Example: "A1" and "Var" give the
                // spans [0,2) and [3,6).
                int sp = 0;
                for (LiveSGFDetailBranch detail : branches) {
                    final String branchName = detail.getBranchName();
                    int ep = sp + branchName.length();
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // Clones the current board and replays the branch's own SGF moves onto
                            // the copy. The live board stays untouched, and both boards are handed
                            // to the variation screen.
                            try {
                                FeatureBoard variationBoard = model.featureBoard.clone();
                                for (SGFMove move : SgfParser.parse(new ByteArrayInputStream(detail.getContent().getBytes())).mMoves) {
                                    // Stops the replay if the screen went away while the branch
                                    // was being parsed or replayed.
                                    if (activity == null || activity.isActivityDestroyed()) {
                                        return;
                                    }
                                    if (move.mToken instanceof AddBlackToken || move.mToken instanceof AddWhiteToken) {
                                        // XX 让子怎么算
                                        continue;
                                    }
                                    int color = move.mIsBlack ? 1 : -1;
                                    // In the parsed positions, x == -3 is handled as a resignation
                                    // by the mover and x == -1 as a pass. Any other x is a board
                                    // point.
                                    if (move.mPosition.x == -3) {
                                        Game game = variationBoard.getGame();
                                        game.resign(move.mIsBlack ? StoneColor.BLACK : StoneColor.WHITE);
                                    } else if (move.mPosition.x == -1) {
                                        variationBoard.playPassMoveInternal((byte) color, false);
                                    } else {
                                        Set<Chain> captured = new HashSet<>();
                                        variationBoard.playMoveInternal(move.mPosition.x, move.mPosition.y, (byte) color, captured, false);
                                    }
                                }
                                // The features are recomputed once, after all branch moves have
                                // been played.
                                variationBoard.updateFeature();
                                
                                LiveVariationActivity.start(activity, branchName, model.featureBoard, variationBoard);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            // Drawn in the link color so the branch names read as clickable.
                            ds.setColor(ds.linkColor);
                        }
                    };
                    text.setSpan(clickableSpan, sp, ep, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp = ep + 1;
                }
            } else {
                text = new SpannableString(getCommentText(index));
            }
        } else {
            text = new SpannableString(getCommentText(index));
        }
        model.commentView.setText(text);
        // Without a link movement method, the clickable spans would receive no taps.
        model.commentView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    // 通用
    // ===================================================
    public String getStatusText() {
        // With the terrain overlay on, returns territory counts: black's count, then white's count
        // plus komi, with the two parts of white's total in brackets. Otherwise returns the
        // capture counts.
        Game game = model.featureBoard.getGame();
        
        String capture = activity.getString(R.string.capture) + " " + getString(R.string.black_simple)
            + ":" + game.getBlacksCaptures()
            + " - " + getString(R.string.white_simple) + ":" + game.getWhitesCaptures();
        
        String moyo;
        if (model.terrainMapView.getTerrainMap() != null) {
            // 显示目差
            moyo = activity.getString(R.string.moyo) + " " + getString(R.string.black_simple) + ":" + blackTerritory
                + " - " + getString(R.string.white_simple) + ":" + (whiteTerritory + game.getKomi())
                + "(" + whiteTerritory + "+" + game.getKomi() + ")";
        } else {
            moyo = capture;
        }
        return moyo;
    }
    
    /**
     * Marks each living stone on a fixed 19x19 grid as +1 (first player, paired with the dead
     * black list) or -1 (white). Empty points and dead stones stay 0. The grid is then flattened
     * row by row into 361 values at index x*19+y.
     */
    private void computeTerritory() {
        analyzer.analyze();
        territoryTracker.update();
        LinkedList<BoardPoint> deadBlackStones = territoryTracker.getDeadStones(true);
        LinkedList<BoardPoint> deadWhiteStones = territoryTracker.getDeadStones(false);
        
        int[][] prediction = new int[19][19];
        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 19; y++) {
                // goBoard positions are 1-based, so grid cell (0,0) reads position (1,1).
                BoardPoint point = model.goBoard.getPosition(x + 1, y + 1);
                if (point != null) {
                    GamePiece piece = point.getPiece();
                    if (piece != null) {
                        if (piece.isOwnedByPlayer1() && !deadBlackStones.contains(point)) {
                            prediction[x][y] = 1;
                        } else if (!piece.isOwnedByPlayer1() && !deadWhiteStones.contains(point)) {
                            prediction[x][y] = -1;
                        }
                    }
                }
            }
        }
        
        float[][] cluster = MatrixUtils.toFloatMatrix(prediction);
        
        float[] map = new float[361];
        for (int i = 0; i < 19; i++) {
            System.arraycopy(cluster[i], 0, map, i * 19, 19);
        }
        
        int b = 0;
        int w = 0;
        // Example with threshold 0.4: a value of 0.45 rounds to 45 and counts for black, and -0.3
        // rounds to -30 and counts for neither.
        for (float value : map) {
            int percent = Math.round(value * 100);
            if (percent < -100 * model.terrainMapView.getThreshold()) {
                w += 1;
            } else if (percent > 100 * model.terrainMapView.getThreshold()) {
                b += 1;
            }
        }
        this.blackTerritory = b;
        this.whiteTerritory = w;
        
        Log.e("ToolbarSegment", "B:" + b + " W:" + w);
        // Points where featureBoard holds a stone of the same color are zeroed after counting. The
        // overlay then shades the area around stones while the stones still count as territory.
        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 19; y++) {
                if (prediction[x][y] == 1 && model.featureBoard.getBoard()[x * 19 + y] == 1) {
                    map[x * 19 + y] = 0;
                } else if (prediction[x][y] == -1 && model.featureBoard.getBoard()[x * 19 + y] == -1) {
                    map[x * 19 + y] = 0;
                }
            }
        }
        
        model.terrainMapView.setTerrainMap(map);
    }
    
    /**
     * A null map is the off state that toggleTerrain and getStatusText check.
     */
    private void clearTerritory() {
        model.terrainMapView.setTerrainMap(null);
    }
    
    /**
     * Steps back once in the engine, featureBoard and goBoard together, so all three stay at the
     * same move. It can run on a worker thread, which is why the stone changes are posted to the
     * UI thread.
     */
    private void undoMove() {
        model.engine.undo(false);
        Pair<Move, ?> undoMove = model.featureBoard.undoInternal(false);
        model.goBoard.undo();
        
        Move move = undoMove.first;
        Set<Chain> captured = move.getCaptured();
        runOnUiThread(() -> removeStoneUi(move, captured));
        
        // playerColor和game同步需要重新计算
        model.blackToMove = move.getStone().color == StoneColor.BLACK;
    }
    
    /**
     * 前一步
     */
    private void stepBack() {
        // Does nothing at the game start or in a finished game.
        if (model.featureBoard == null || model.featureBoard.getGame().isFinished() || !model.featureBoard.getGame().hasPast()) {
            return;
        }
        // In variation mode, stepping back stops at the snapshot's move. Example: with the
        // snapshot at 30, the board cannot go below move 30.
        if (snapshotBoard != null && model.featureBoard.getCurrentMoveNumber() <= snapshotBoard.getCurrentMoveNumber()) {
            return;
        }
        // 清除落子提示
        model.boardView.setHighlightIntersection(null);
        
        undoMove();
        // 更新分析棋盘
        model.featureBoard.updateFeature();
        
        // 跳转一步落子提示
        Move currentMove = model.featureBoard.getCurrentMove();
        if (currentMove != null) {
            model.boardView.setHighlightStone(currentMove.getStone());
        }
        
        updateProgress();
        // 在下一步显示分支
        showBranches();
        
        // 启动计时
        ((BoardActivity) activity).startClock();
        
        showMarkup();
    }
    
    /**
     * Runs on a worker thread, so all view work is posted. The hasPast check on each pass stops
     * the loop at the game start even if moves is too large.
     */
    private void undoMoves(int moves) {
        if (model.featureBoard == null || model.featureBoard.getGame().isFinished() || !model.featureBoard.getGame().hasPast()) {
            return;
        }
        if (snapshotBoard != null && model.featureBoard.getCurrentMoveNumber() <= snapshotBoard.getCurrentMoveNumber()) {
            return;
        }
        runOnUiThread(this::clearHighlight);
        
        for (int i = 0; i < moves; i++) {
            if (!model.featureBoard.getGame().hasPast()) {
                break;
            }
            undoMove();
        }
        
        // 更新分析棋盘
        if (moves != 0) {
            model.featureBoard.updateFeature();
        }
        
        runOnUiThread(this::showMarkup);
    }
    
    /**
     * Mirrors undoMoves for going forward. The loop stops at the end of the history.
     */
    private void redoMoves(int moves) {
        if (model.featureBoard == null || model.featureBoard.getGame().isFinished() || !model.featureBoard.getGame().hasFuture()) {
            return;
        }
        runOnUiThread(this::resetHighlight);
        
        for (int i = 0; i < moves; i++) {
            if (!model.featureBoard.getGame().hasFuture()) {
                break;
            }
            redoMove();
        }
        
        // 更新分析棋盘
        if (moves != 0) {
            model.featureBoard.updateFeature();
        }
        
        runOnUiThread(this::showMarkup);
    }
    
    private void addStoneUi(Move move, Set<Chain> captured) {
        addStone(move, captured);
    }
    
    /**
     * Places the moved stone and takes the stones of each chain it captured off the view.
     */
    private void addStone(Move move, Set<Chain> captured) {
        model.boardView.addStone(move.getStone());
        for (Chain chain : captured) {
            for (Stone stone : chain.getStones()) {
                model.boardView.removeStone(stone);
            }
        }
    }
    
    private void removeStoneUi(Move move, Set<Chain> captured) {
        removeStone(move, captured);
    }
    
    /**
     * Reverses addStone: takes the moved stone away and puts the stones it captured back on the
     * view.
     */
    private void removeStone(Move move, Set<Chain> captured) {
        model.boardView.removeStone(move.getStone());
        for (Chain chain : captured) {
            for (Stone stone : chain.getStones()) {
                model.boardView.addStone(stone);
            }
        }
    }
    
    /**
     * 下一步
     */
    private int redoMove() {
        Move move = model.featureBoard.redoInternal(false);
        if (move != null) {
            if (move.getStone().isPassStone()) {
                // A pass is sent to the engine as the point (-1,-1). The goBoard pass uses
                // blackToMove as it stood before this move.
                model.engine.playMove(new Point(-1, -1), move.getStone().color == StoneColor.BLACK);
                model.goBoard.makeMove(MoveFactory.createPassMove(model.blackToMove));
                
                // playerColor和game同步需要重新计算
                Move nextMove = model.featureBoard.getNextMove();
                if (nextMove != null) {
                    model.blackToMove = nextMove.getStone().color == StoneColor.BLACK;
                } else {
                    model.blackToMove = move.getStone().color != StoneColor.BLACK;
                }
                
                return 0;
            } else {
                Intersection intersection = move.getStone().intersection;
                model.engine.playMove(new Point(intersection.x, intersection.y),
                    move.getStone().color == StoneColor.BLACK);
                // goBoard locations are 1-based with the axes swapped, so intersection (x=2, y=5)
                // becomes IntLocation(6, 3).
                model.goBoard.makeMove(MoveFactory.createMove(new IntLocation(intersection.y + 1, intersection.x + 1),
                    new GoStone(move.getStone().color == StoneColor.BLACK)));
                
                // playerColor和game同步需要重新计算
                Move nextMove = model.featureBoard.getNextMove();
                // The side to move is taken from the next history move when there is one, and
                // otherwise it is the side opposite the one that just moved.
                if (nextMove != null) {
                    model.blackToMove = nextMove.getStone().color == StoneColor.BLACK;
                } else {
                    model.blackToMove = move.getStone().color != StoneColor.BLACK;
                }
                
                Set<Chain> captured = move.getCaptured();
                runOnUiThread(() -> addStoneUi(move, captured));
                return captured.size();
            }
        }
        return 0;
    }
    
    /**
     * 后一步
     */
    private void stepForward() {
        // Does nothing at the end of the history or in a finished game.
        if (model.featureBoard == null || model.featureBoard.getGame().isFinished() || !model.featureBoard.getGame().hasFuture()) {
            return;
        }
        // 清除落子提示
        model.boardView.setHighlightIntersection(null);
        
        int capture = redoMove();
        
        // 更新分析棋盘
        model.featureBoard.updateFeature();
        
        // 跳转一步落子提示
        Move currentMove = model.featureBoard.getCurrentMove();
        if (currentMove != null) {
            model.boardView.setHighlightStone(currentMove.getStone());
        }
        
        updateProgress();
        // 在下一步显示分支
        showBranches();
        
        // 启动计时
        ((BoardActivity) activity).startClock();
        
        // 音效
        if (model.moveSoundOn) {
            SoundPlayer.getInstance().play(BaseApplication.instance, model.boardView.getGoTheme().soundTheme.moveSound);
        }
        
        // The count is of captured chains. One or two chains play the capture sound, and three or
        // more play the larger capture sound.
        if (capture > 0 && model.captureSoundOn) {
            if (capture <= 2) {
                SoundPlayer.getInstance().play(BaseApplication.instance, model.boardView.getGoTheme().soundTheme.captureSound);
            } else {
                SoundPlayer.getInstance().play(BaseApplication.instance, model.boardView.getGoTheme().soundTheme.captureManySound);
            }
        }
        
        showMarkup();
    }
    
    /**
     * Runs on the UI thread once the engine is ready. It enables every control and syncs the pause
     * label, the seek range and the branch text.
     */
    private void resetControls() {
        // 启用控制按钮
        pauseButton.setEnabled(true);
        pauseButton.setText(model.engine.isAnalysing() ? R.string.pause : R.string.analyse);
        variationButton.setEnabled(true);
        prevButton.setEnabled(true);
        nextButton.setEnabled(true);
        
        updateProgress();
        
        showBranches();
    }
    
    /**
     * Polls every 500 ms on the main looper until the engine is ready, and stops once the activity
     * is destroyed.
     */
    private void waitForEngine() {
        if (activity.isActivityDestroyed()) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted once more when ready, so it runs after the moves the analyser replayed on opening
        handler.postDelayed(model.engine.isReady() ? () -> handler.post(this::resetControls) : this::waitForEngine, 500);
    }

    /**
     * Passed as a Runnable so that worker threads can post it to the UI thread.
     */
    private void clearHighlight() {
        model.boardView.setHighlightIntersection(null);
    }
    
    private void resetHighlight() {
        // 清除落子提示
        model.boardView.setHighlightIntersection(null);
    }
}
