/*
 * Connects an analysis engine to the board screen and shows its results in two tabs: candidate
 * moves and engine log. The constructor looks up and starts the engine; each engine log update
 * schedules a heat-map refresh and a log refresh on the main looper, each limited to one run per
 * 500 ms. The heat-map task turns the engine's candidate moves into per-intersection arrays and
 * lists the ten best by score. Tapping a candidate replays its line on a cloned board and opens
 * the variation screen. Both update tasks and onBoardChanged use adapters built in createTabViews,
 * so that call needs to come before engine updates arrive.
 */
package cn.garlavik.aq.module.common;

import android.graphics.Point;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.core.engine.AnalyseListener;
import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.module.analyse.AnalyseContext;
import cn.garlavik.aq.module.variation.VariationActivity;
import cn.garlavik.aq.view.HeatMapView;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.mvp.BasePresenter;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.DelayedHandler;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.view.RecyclerViewEx;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.markup.Markup;
import cn.garlavik.lib.gtp.GtpCoordinates;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.LimitQueue;
import cn.garlavik.lib.sgf.tokens.CircleToken;
import cn.garlavik.lib.sgf.tokens.LabelToken;
import cn.garlavik.lib.sgf.tokens.MarkToken;
import cn.garlavik.lib.sgf.tokens.MarkupToken;
import cn.garlavik.lib.sgf.tokens.SquareToken;
import cn.garlavik.lib.sgf.tokens.TriangleToken;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnalysePanelPresenter extends BasePresenter<AnalyseContext> implements AnalyseListener, BoardView.BoardChangeListener {

    private RecyclerViewEx variationList;
    private DelegateAdapter<AnalyseMove> variationAdapter;

    /**
     * Bound to the main looper, so the heat-map task runs on the UI thread and can touch views
     * directly.
     */
    private DelayedHandler heatMapHandler = new DelayedHandler(Looper.getMainLooper());
    /**
     * Reads the engine's current candidates, fills 361-cell arrays (19x19) indexed as x + y *
     * boardSize, marks the best-scoring cell, and pushes the ten best candidates to the list and
     * the heat map.
     */
    private Runnable updateHeatMapTask = new Runnable() {
        @Override
        public void run() {
            Map<String, AnalyseMove> moves = model.engine.getMoves();
            if (!moves.isEmpty()) {
                // Policy cells default to 0, while win-rate and visit cells are set to -1 so that
                // cells with no candidate read as empty. For example, x=3, y=15 on a 19 board
                // gives index 3 + 15 * 19 = 288.
                float[] mapPolicy = new float[361];
                float[] mapWinrate = new float[361];
                int[] mapVisits = new int[361];
                for (int i = 0; i < mapWinrate.length; i++) {
                    mapWinrate[i] = -1;
                }
                for (int i = 0; i < mapVisits.length; i++) {
                    mapVisits[i] = -1;
                }

                List<AnalyseMove> sorted = new ArrayList<>();
                float maxScore = -1;
                int maxIndex = -1;
                for (Map.Entry<String, AnalyseMove> entry : moves.entrySet()) {
                    AnalyseMove move = entry.getValue();
                    Point p = GtpCoordinates.toPoint(move.mCoordinate, model.featureBoard.getBoardSize());
                    int index = p.x + p.y * model.featureBoard.getBoardSize();
                    // A negative index, which a pass yields, has no cell on the map, so that
                    // candidate is left out of both the arrays and the list.
                    if (index < 0) {
                        continue;
                    }
                    // The side to move is stamped on each candidate, so a variation opened from
                    // the list starts with that colour.
                    move.mColor = model.blackToMove ? (byte) 1 : (byte) -1;
                    sorted.add(move);
                    mapPolicy[index] = move.mPolicy;
                    mapWinrate[index] = move.mValue;
                    mapVisits[index] = move.mPlayouts;
                    float score = move.getScore();
                    // The comparison is strict, so on a tie the candidate met first in map order
                    // keeps the highlight.
                    if (score > maxScore) {
                        maxScore = score;
                        maxIndex = index;
                    }
                }

                // Negating the comparison sorts in descending order of score, so the best
                // candidate comes first.
                Collections.sort(sorted, (o1, o2) -> -Float.compare(o1.getScore(), o2.getScore()));

                // 只显示得分最高的10个候选点
                if (sorted.size() > 10) {
                    // Candidates ranked eleventh and lower are reset in the arrays as well, so the
                    // heat map shows the same ten points as the list.
                    for (int i = 10; i < sorted.size(); i++) {
                        Point p = GtpCoordinates.toPoint(sorted.get(i).mCoordinate, model.featureBoard.getBoardSize());
                        int index = p.x + p.y * model.featureBoard.getBoardSize();
                        if (index >= 0) {
                            mapPolicy[index] = 0;
                            mapWinrate[index] = -1;
                            mapVisits[index] = -1;
                        }
                    }
                    sorted = sorted.subList(0, 10);
                }

                variationAdapter.setItems(sorted);
                model.heatMapView.setHighlightPosition(maxIndex);
                model.heatMapView.setMapData(mapPolicy, mapWinrate, mapVisits);
            }
            // The time is recorded even when there are no moves, so the throttle counts from the
            // last run of either kind.
            lastHeatMapTime = System.currentTimeMillis();
        }
    };
    private long lastHeatMapTime;

    private RecyclerViewEx logList;
    private DelegateAdapter<Pair<String, Integer>> logAdapter;
    private DelayedHandler logHandler = new DelayedHandler(Looper.getMainLooper());
    private Runnable updateLogTask = new Runnable() {
        @Override
        public void run() {
            // Locks the queue while copying it, so the copy cannot interleave with any writer that
            // synchronizes on the same object.
            synchronized (model.engine.getClient().getLogQueue()) {
                LimitQueue<Pair<String, Integer>> logQueue = model.engine.getClient().getLogQueue();
                logAdapter.setItems(new ArrayList<>(logQueue));
                // Scrolls to the last item so that the newest log line stays in view.
                logList.scrollToPosition(logAdapter.size() - 1);
            }
            lastLogTime = System.currentTimeMillis();
        }
    };
    private long lastLogTime;

    public AnalysePanelPresenter(BaseActivity activity, AnalyseContext model) {
        super(activity, model);
        initAnalyser();
    }

    private void onVariationClick(RecyclerView parent, int position, View itemView) {
        // The adapter position includes the header row added in createTabViews, so the header
        // count is subtracted to index the items.
        int index = position - variationAdapter.getHeaderCount();
        if (index >= 0 && index < variationAdapter.size()) {
            AnalyseMove move = variationAdapter.getItem(index);
            // 变化图
            try {
                // Two clones are made: newFeatureBoard keeps the position before the line, and the
                // moves are played only on variationFeatureBoard. The colour flag alternates, so
                // if mColor is black and the line is D4, Q16, pass, then black plays D4, white
                // plays Q16 and black passes.
                FeatureBoard newFeatureBoard = model.featureBoard.clone();
                FeatureBoard variationFeatureBoard = newFeatureBoard.clone();
                int color = 0;
                for (String variation : move.mVariations) {
                    Point p = GtpCoordinates.toPoint(variation, model.featureBoard.getBoardSize());
                    int index2 = p.x + p.y * model.featureBoard.getBoardSize();
                    if (index2 < 0) {// PASS
                        variationFeatureBoard.playPassMoveInternal(color == 0 ? move.mColor : FeatureBoard.getNextPlayer(move.mColor), false);
                    } else {
                        variationFeatureBoard.playMoveInternal(index2,
                                color == 0 ? move.mColor : FeatureBoard.getNextPlayer(move.mColor), new HashSet<>(), false);
                    }
                    color ^= 1;
                }
                // Features are recomputed once, after the whole line has been played.
                variationFeatureBoard.updateFeature();
                VariationActivity.start(activity, move, newFeatureBoard, variationFeatureBoard);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void onQueueUpdated(GtpEngine gtpEngine, LimitQueue logQueue) {
        scheduleLogUpdate();
        scheduleHeatMapUpdate();
    }

    /**
     * Drops any pending run, then posts the task to run when 500 ms have passed since the last
     * run. If the last run was 200 ms ago, the delay is 300 ms; if it was 600 ms ago, the task is
     * posted at once. A burst of updates therefore collapses into one run.
     */
    private void scheduleHeatMapUpdate() {
        heatMapHandler.removeCallback(updateHeatMapTask);
        if (System.currentTimeMillis() - lastHeatMapTime < 500) {
            heatMapHandler.postDelayed(updateHeatMapTask, 500 - (System.currentTimeMillis() - lastHeatMapTime));
        } else {
            heatMapHandler.post(updateHeatMapTask);
        }
    }

    /**
     * Applies the same 500 ms throttle as the heat map, using lastLogTime and its own handler.
     */
    private void scheduleLogUpdate() {
        logHandler.removeCallback(updateLogTask);
        if (System.currentTimeMillis() - lastLogTime < 500) {
            logHandler.postDelayed(updateLogTask, 500 - (System.currentTimeMillis() - lastLogTime));
        } else {
            logHandler.post(updateLogTask);
        }
    }

    /**
     * Engines are looked up by the analyse config. If none is found, an error is reported through
     * the analytics agent and the activity finishes before any listener is attached. Otherwise the
     * listeners are attached before startAnalyser, and the board listener is added last.
     */
    private void initAnalyser() {
        model.heatMapView = (HeatMapView) findView(R.id.heat_map);
        model.heatMapView.setDisplayCoordinate(model.boardView.isDisplayCoordinate());
        model.engine = AQEngineStarter.getEngine(model.config.mAnalyseConfig);
        if (model.engine == null) {
            MobclickAgent.reportError(BaseApplication.instance, "Analyser onCreate failed");
            activity.finish();
            return;
        }

        model.engine.setLogListener(this::onQueueUpdated);

        model.engine.addClientListener(this);
        model.engine.startAnalyser();
        model.boardView.addBoardChangeListener(this);
    }

    private void showConnectFailed() {
        activity.showMessageDialog(AppInfo.getAppName(),
                getString(R.string.analyser_connect_fail),
                getString(R.string.dialog_ok));
    }

    private void updateFeature() {
        model.featureBoard.updateFeature();
    }

    @Override
    public void onBoardChanged() {
        // Pending heat-map runs are dropped first, so analysis of the old position cannot repaint
        // after the clear.
        heatMapHandler.removeAll(null);
        model.engine.clearMoves();
        variationAdapter.clearItems();
        model.heatMapView.setMapData(null, null, null);
    }

    /**
     * Plays the move synchronously in the engine, then hands it to the activity, which must be a
     * BoardActivity.
     */
    public void playSgfMove(SGFMove sgfMove) {
        Point p = new Point(sgfMove.mPosition.x, sgfMove.mPosition.y);
        model.engine.playMoveSync(p, sgfMove.mIsBlack, false);
        ((BoardActivity) activity).onMove(p, sgfMove.mIsBlack, false);
    }

    /**
     * Same as playSgfMove, but the colour comes from model.blackToMove.
     */
    public void playIntersection(Intersection intersection) {
        Point p = new Point(intersection.x, intersection.y);
        model.engine.playMoveSync(p, model.blackToMove, false);
        ((BoardActivity) activity).onMove(p, model.blackToMove, false);
    }

    /**
     * Loads the SGF into the engine only when the client has not already loaded it. Every move is
     * then replayed into the activity either way. Both loops stop as soon as the activity is gone.
     * Afterwards, feature recomputation and the markups of the last move are posted to the UI
     * thread.
     */
    @Override
    public void onOpen(GtpEngine gtpEngine) {
        if (model.sgf == null || model.sgf.mMoves.isEmpty()) {
            return;
        }
        if (!model.engine.getClient().isSgfLoaded()) {
            for (SGFMove sgfMove : model.sgf.mMoves) {
                if (activity == null || activity.isActivityDestroyed()) {
                    return;
                }
                Point p = new Point(sgfMove.mPosition.x, sgfMove.mPosition.y);
                model.engine.playMoveSync(p, sgfMove.mIsBlack, true);
            }
        }
        for (SGFMove sgfMove : model.sgf.mMoves) {
            if (activity == null || activity.isActivityDestroyed()) {
                return;
            }
            Point p = new Point(sgfMove.mPosition.x, sgfMove.mPosition.y);
            ((BoardActivity) activity).onMove(p, sgfMove.mIsBlack, true);
        }
        runOnUiThread(() -> updateFeature());
        // 显示最后一手棋的标记
        runOnUiThread(() -> showMarkups(model.sgf.mMoves.get(model.sgf.mMoves.size() - 1)));
    }

    /**
     * Builds two tabs, candidate moves first and then the log, in the same order as getTabTitles.
     */
    public List<View> createTabViews() {
        List<View> tabViews = new ArrayList<>();

        View variationTab = ViewInflater.inflate(activity, R.layout.vw_alternative_list);
        variationList = variationTab.findViewById(R.id.table);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        variationList.setLayoutManager(layoutManager);
        variationList.setNestedScrollingEnabled(false);
        variationAdapter = new DelegateAdapter<AnalyseMove>(variationList, false) {
            @NonNull
            @Override
            public ItemDelegate<AnalyseMove> resolveDelegate(Object item) {
                return new AnalyseMoveViewHolder();
            }
        };
        variationList.setAdapter(variationAdapter);
        variationList.setOnItemClickListener((parent, position, itemView) -> onVariationClick(parent, position, itemView));
        View headerView = ViewInflater.inflate(activity, R.layout.item_analyse_move_header);
        // This header row is the reason onVariationClick subtracts getHeaderCount from the
        // position.
        variationAdapter.addHeader(headerView);
        tabViews.add(variationTab);

        View logTab = ViewInflater.inflate(activity, R.layout.vw_log_list);
        logList = logTab.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        logList.setLayoutManager(layoutManager);
        logList.setNestedScrollingEnabled(false);
        logAdapter = new DelegateAdapter<Pair<String, Integer>>(logList, false) {
            @NonNull
            @Override
            public ItemDelegate<Pair<String, Integer>> resolveDelegate(Object item) {
                return new LogItemHolder();
            }
        };
        logList.setAdapter(logAdapter);
        tabViews.add(logTab);

        return tabViews;
    }

    /**
     * The Markup constants accumulate intersections between calls, so each is emptied along with
     * the board before the new move's markups are added.
     */
    public void showMarkups(SGFMove sgfMove) {
        model.boardView.clearMarkups();
        Markup.CIRCLE.clearIntersections();
        Markup.SQUARE.clearIntersections();
        Markup.MARK.clearIntersections();
        Markup.TRIANGLE.clearIntersections();
        Markup.LABEL.clearIntersections();

        // A move without markup tokens leaves the board with no markups.
        if (sgfMove.mMarkupTokens == null) {
            return;
        }

        for (MarkupToken token : sgfMove.mMarkupTokens) {
            Iterator<cn.garlavik.lib.sgf.Point> iterator = token.getPoints();
            while (iterator.hasNext()) {
                cn.garlavik.lib.sgf.Point point = iterator.next();
                // Each axis of the SGF point is reduced by 1 to get the board intersection, so
                // point (4,4) becomes intersection (3,3).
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
                    // A label needs its text as well as its position, so the text for this point
                    // is stored on the same markup.
                    model.boardView.addMarkup(Markup.LABEL.addIntersection(intersection)
                            .putLabel(intersection, ((LabelToken) token).getLabel(point)));
                }
            }
        }
    }

    /**
     * Shows the connection-failed dialog on the UI thread.
     */
    @Override
    public void onClose(GtpEngine gtpEngine) {
        runOnUiThread(() -> showConnectFailed());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listeners are detached and the engine destroyed and released only when the
        // activity is finishing; a pause for another screen (a variation, the settings) keeps them.
        if (activity.isFinishing()) {
            model.boardView.removeBoardChangeListener(this);
            if (model.engine != null) {
                model.engine.removeClientListener(this);
                model.engine.destroy();
            }
            // The engine is removed from the starter even when none was found at start-up.
            AQEngineStarter.removeEngine(model.config.mAnalyseConfig);
        }
    }

    /**
     * Titles in tab order: variations, then log.
     */
    public List<String> getTabTitles() {
        List<String> tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.tab_title_variations));
        tabTitles.add(getString(R.string.tab_title_log));
        return tabTitles;
    }

}
