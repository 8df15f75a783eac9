/*
 * Shows a checked game. onCreate reads the SGF from the intent and replays its moves, passes left
 * out, on both a FeatureBoard and a GoBoard. It then builds the segments and presenters, which all
 * share one model, and puts their views into a tabbed pager. refreshBoard redraws the stones from
 * the feature board's chains, marks the current move, and updates the heat map. Title changes are
 * merged into one run on the main thread.
 */
package cn.garlavik.aq.module.hawkeye;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.core.model.Chain;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.core.model.Move;
import cn.garlavik.aq.module.common.AppSettings;
import cn.garlavik.aq.module.common.LogPagerAdapter;
import cn.garlavik.aq.module.main.GoThemeManager;
import cn.garlavik.aq.res.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.util.DelayedHandler;
import cn.garlavik.lib.board.Stone;
import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 鹰眼结果: the checked game on a board, with the engine's candidates for the shown position, the
 * win-rate and coincidence charts and the lists of slips and tesuji.
 */
public class HawkEyeActivity extends BaseActivity {

    /**
     * start writes the SGF under this key, and onCreate reads it back as a Serializable extra.
     */
    private static final String KEY_SGF = "KEY_SGF";

    /**
     * Shared by every segment and presenter. onCreate fills sgf, both boards and boardView before
     * any of them is built.
     */
    private HawkEyeModel model = new HawkEyeModel();

    private ToolbarSegment toolbarSegment;
    private VariationSegment variationSegment;

    /**
     * The handler is on the main looper, so updateTitle runs on the UI thread whoever schedules
     * it.
     */
    private DelayedHandler handler = new DelayedHandler(Looper.getMainLooper());
    private Runnable titleRunnable = this::updateTitle;

    public static void start(Context context, SGF sgf) {
        Intent intent = new Intent(context, HawkEyeActivity.class);
        intent.putExtra(KEY_SGF, sgf);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hawk_eye);

        model.sgf = (SGF) getIntent().getSerializableExtra(KEY_SGF);
        // finish() does not end onCreate, so the return is needed. Without it, a null SGF would
        // fail on the next lines.
        if (model.sgf == null || model.sgf.getMovesWithoutPass().isEmpty()) {
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(model.sgf.getGameName());

        // Both boards replay the checked moves (passes left out, as the task counts them), so
        // move numbers here match SlipMove/TesujiMove numbers; the game is shown at its end.
        model.featureBoard = new FeatureBoard(model.sgf.mKomi);
        model.goBoard = new GoBoard(19, 0);
        for (SGFMove move : model.sgf.getMovesWithoutPass()) {
            // The feature board encodes black as 1 and white as -1.
            model.featureBoard.playMoveInternal(move.mPosition.x, move.mPosition.y, move.mIsBlack ? (byte) 1 : (byte) -1, new HashSet<>(), false);
            // GoBoard gets y + 1 first and x + 1 second, so SGF point (3, 15) goes in as (16, 4).
            model.goBoard.makeMove(MoveFactory.createMove(move.mPosition.y + 1, move.mPosition.x + 1, new GoStone(move.mIsBlack)));
        }
        // Features are computed once, for the final position, after all moves are replayed.
        model.featureBoard.updateFeature();

        model.boardView = findViewById(R.id.board);
        model.boardView.setGoTheme(GoThemeManager.getInstance().getTheme(AppSettings.getThemeStyle()));
        model.boardView.setDisplayCoordinate(AppSettings.isDisplayCoordinates());

        toolbarSegment = new ToolbarSegment(this, model);
        // The toolbar hears every board change, which keeps its seek bar and summary current.
        model.boardView.addBoardChangeListener(toolbarSegment);
        variationSegment = new VariationSegment(this, model);
        WinRateSegment winRateSegment = new WinRateSegment(this, model);
        CoincidenceChartPresenter coincidenceChartPresenter = new CoincidenceChartPresenter(this, model);
        SlipListPresenter slipListPresenter = new SlipListPresenter(this, model);
        TesujiListPresenter tesujiListPresenter = new TesujiListPresenter(this, model);

        // Pages and titles are filled in step, so each title sits at the same index as its page.
        List<View> pages = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        pages.add(variationSegment.getListView());
        titles.add(variationSegment.getTabTitle());
        pages.add(winRateSegment.getChartView());
        titles.add(winRateSegment.getTabTitle());
        pages.add(coincidenceChartPresenter.getChartView());
        titles.add(coincidenceChartPresenter.getTabTitle());
        pages.add(slipListPresenter.getView());
        titles.add(slipListPresenter.getTitle());
        pages.add(tesujiListPresenter.getView());
        titles.add(tesujiListPresenter.getTitle());
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new LogPagerAdapter(pages, titles));

        // These calls come after every segment exists. refreshBoard uses variationSegment, so
        // calling it earlier would hit a null field.
        winRateSegment.updateChart();
        coincidenceChartPresenter.refreshChart();
        toolbarSegment.updateSeekBar();
        refreshBoard();
    }

    /**
     * Shows the position after the given number of moves, e.g. a slip's or tesuji's mNumber.
     */
    public void setMoveIndex(int moveNumber) {
        toolbarSegment.seekToMove(moveNumber);
    }

    public void refreshBoard() {
        // Rebuilds the stones from the chains, which also clears the territory map (board change).
        model.boardView.removeAllStones();
        for (Chain chain : model.featureBoard.getGame().getChains()) {
            for (Stone stone : chain.getStones()) {
                model.boardView.addStone(stone);
            }
        }
        Move move = model.featureBoard.getCurrentMove();
        // Outlines the last played stone, or nothing before the first move.
        model.boardView.setHighlightStone(move != null ? move.getStone() : null);

        variationSegment.updateHeatMap();
        scheduleTitleUpdate();
    }

    /**
     * Coalesces title refreshes into one on the UI thread.
     */
    public void scheduleTitleUpdate() {
        // Removing before posting leaves only one pending run, however many calls come before it
        // runs.
        handler.removeCallback(titleRunnable);
        handler.post(titleRunnable);
    }

    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        // The title is the move number followed by the game name, and the subtitle comes from the
        // toolbar's summary.
        actionBar.setTitle(getString(R.string.move_number, model.featureBoard.getCurrentMoveNumber()) + " " + model.sgf.getGameName());
        actionBar.setSubtitle(toolbarSegment.getSummaryText());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending title update so it cannot run after the activity is gone.
        handler.removeCallback(titleRunnable);
    }
}
