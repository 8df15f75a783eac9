/*
 * Base screen for a game on a 19x19 board played by two GTP engines, with state kept in the shared
 * gameState holder that this class reads but does not create. setGameConfig must run before
 * setEngines and before any move, since it builds the two board models every move handler writes
 * to. The controller's ready and move callbacks are posted to the UI thread and routed by
 * dispatchMove to the resign, pass or stone handlers, which update both models, the board view and
 * the clock. A 500 ms timer refreshes the action bar through a throttled handler. The game is
 * saved to a temporary SGF file with the instance state, and at game end it can be exported and
 * opened for review.
 */
package cn.garlavik.aq.module.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.common.sgf.SgfWriter;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.core.engine.aq.AQReviewEngine;
import cn.garlavik.aq.core.engine.leela.LeelaReviewPanel;
import cn.garlavik.aq.core.engine.remote.RemoteReviewPanel;
import cn.garlavik.aq.core.model.Chain;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.GameResult;
import cn.garlavik.aq.module.main.GoThemeManager;
import cn.garlavik.aq.module.review.ReviewActivity;
import cn.garlavik.aq.util.SettingsUtils;
import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.aq.util.TextUtil;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.DelayedHandler;
import cn.garlavik.lib.base.util.FileUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.Stone;
import cn.garlavik.lib.board.StoneColor;
import cn.garlavik.lib.board.sound.SoundPlayer;
import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.gtp.GameController;
import cn.garlavik.lib.gtp.GameListener;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.MoveListener;
import cn.garlavik.lib.sgf.SGFException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * 棋盘界面的抽象定义
 */
public abstract class BoardActivity extends BaseActivity implements MoveListener, GameListener {
    /**
     * Shared game state: board view, both board models, engines, controller, config, loaded SGF
     * and sound switches; subclasses must assign it before initViews or setGameConfig.
     */
    protected GameContext gameState;
    protected ExpandableLayout expandableLayout;
    protected PagerTabStrip pagerTabStrip;
    protected ViewPager pager;
    protected View toolbarView;

    /**
     * Kept so startReview can close the dialog once the review screen is launched.
     */
    private AlertDialog reviewDialog;
    /**
     * Review engine built for the spinner entry currently selected; it also receives activity
     * results.
     */
    private Engine engine;

    protected LogPagerAdapter sidePanel;

    /**
     * Clock timer; restartTimer replaces it and stopTimer cancels it.
     */
    protected Timer timer;
    protected long timerStartTime;
    /**
     * Milliseconds since the last clock restart, updated by the timer task every 500 ms and reset
     * to 0 by stopTimer.
     */
    protected long elapsedTime;

    /**
     * Posts to the main looper so the action bar is only touched on the UI thread, even when the
     * timer thread asks for a refresh.
     */
    private DelayedHandler handler = new DelayedHandler(Looper.getMainLooper());
    /**
     * A single instance is needed so scheduleUpdate can remove a pending post before adding a new
     * one.
     */
    private Runnable updateRunnable = this::updateActionBar;
    /**
     * Time of the last action bar refresh, used by scheduleUpdate to space refreshes at least 500
     * ms apart.
     */
    private long lastUpdateTime;

    /**
     * Set while a background save is running so a second onSaveInstanceState does not start
     * another write to the same file.
     */
    private boolean saving;

    public BoardActivity() {
    }

    // 调用对局复盘
    private void onReviewDialogOk(DialogInterface dialog, int which) {
        showReviewDialog();
    }

    /**
     * In landscape the toolbar, expandable panel and pager sit to the right of the board; in
     * portrait the toolbar goes below the board. A rule value of 0 removes a rule that the other
     * orientation set.
     */
    private void updateLayoutForOrientation(Configuration newConfig) {
        RelativeLayout.LayoutParams toolbarLayoutParams = (RelativeLayout.LayoutParams) toolbarView.getLayoutParams();
        RelativeLayout.LayoutParams expandableLayoutLayoutParams = (RelativeLayout.LayoutParams) expandableLayout.getLayoutParams();
        RelativeLayout.LayoutParams pagerLayoutParams = (RelativeLayout.LayoutParams) pager.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbarLayoutParams.addRule(RelativeLayout.BELOW, 0);
            toolbarLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.board);
            expandableLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.board);
            pagerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.board);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            toolbarLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            toolbarLayoutParams.addRule(RelativeLayout.BELOW, R.id.board);
            expandableLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            pagerLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        }

        // Fullscreen is requested in every orientation, including ones that are neither landscape
        // nor portrait.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);

        toolbarView.setLayoutParams(toolbarLayoutParams);
        pager.setLayoutParams(pagerLayoutParams);
    }

    private void startReview(View view) {
        // Runs on a background thread because it writes the SGF file and parses it back.
        Thread reviewThread = new Thread() {
            @Override
            public void run() {
                try {
                    Game state = gameState.featureBoard.getGame();
                    // Player names, komi and game name come from the loaded SGF when there is one;
                    // otherwise from the engines' toString and the live game.
                    String black = gameState.sgf != null ? gameState.sgf.mBlackPlayer : gameState.blackEngine.toString();
                    String white = gameState.sgf != null ? gameState.sgf.mWhitePlayer : gameState.whiteEngine.toString();
                    float komi = gameState.sgf != null ? gameState.sgf.mKomi : state.getKomi();
                    GameResult result = state.getGameResult();
                    // The SGF result wins; without an SGF the game result is used, or an empty
                    // string while the game has no result.
                    String re = gameState.sgf != null ? gameState.sgf.mResult : result != null ? result.toString() : "";
                    String gameName = gameState.sgf != null ? gameState.sgf.getGameName() : "";

                    String timestamp = TextUtil.currentTimestamp();
                    // The export gets a timestamped name in storage directory 2, so each review
                    // writes a new file instead of overwriting one.
                    String path = StoragePaths.getDirectory(2) + AppInfo.getAppName() + "-" + timestamp;
                    SgfWriter.write(gameState.goBoard, black, white, String.valueOf(komi), re, gameName, path);

                    // The file is read back so the review screen gets the same SGF object it would
                    // get from opening the file.
                    SGF sgf = SgfParser.parse(new File(SgfWriter.getFilePath(path)));

                    // Engine setup and starting the activity must happen on the UI thread; if
                    // launch fails the dialog stays open so another engine can be picked.
                    runOnUiThread(() -> {
                        GameConfig config = new GameConfig();
                        config.mSGFPath = SgfWriter.getFilePath(path);

                        if (!engine.launch(config)) {
                            return;
                        }

                        ReviewActivity.startReview(BoardActivity.this, sgf, config);
                        reviewDialog.dismiss();
                    });
                    // Returning here skips the dismiss below, which is reached only after a write
                    // or parse failure.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SGFException e) {
                    e.printStackTrace();
                }
                // After a failure the dialog is closed and no review screen is started.
                reviewDialog.dismiss();
            }
        };
        reviewThread.start();
    }

    private void handleMoveOnUiThread(Point point, boolean isBlack, boolean undo) {
        runOnUiThread(() -> dispatchMove(point, isBlack, undo));
    }

    /**
     * Only the x coordinate selects the case; every x other than -3 or -1 is treated as a stone on
     * the board.
     */
    private void dispatchMove(Point point, boolean isBlack, boolean undo) {
        // -3: resign, -1: pass
        if (point.x == -3) {
            resignGame(point, isBlack, undo);
        } else if (point.x == -1) {
            handlePass(point, isBlack, undo);
        } else {
            handleStonePlay(point, isBlack, undo);
        }
    }

    private void showReviewDialog() {
        // Records the event before anything is shown.
        EventTracker.trackEvent(this, "3_GAME_END_REVIEW");
        View view = ViewInflater.inflate(this, R.layout.dialog_start_review);
        Spinner spinner = view.findViewById(R.id.engine);
        // The ssh engine list replaces the spinner's items only when that hidden feature is on.
        if (HiddenFeatures.isSshOn()) {
            String[] engines = getResources().getStringArray(R.array.engine_analyse_ssh);
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, engines);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        ViewGroup reviewParmLayout = view.findViewById(R.id.engine_container);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 builds the Leela panel, 1 the AQ engine and every other position the
                // remote panel.
                if (position == 0) {
                    engine = new LeelaReviewPanel(BoardActivity.this, null);
                } else if (position == 1) {
                    engine = new AQReviewEngine(BoardActivity.this);
                } else {
                    engine = new RemoteReviewPanel(BoardActivity.this);
                }
                // The option views of the previously selected engine are removed so only the new
                // engine's options stay in the dialog.
                reviewParmLayout.removeAllViews();
                reviewParmLayout.addView(engine.createView(true));
                // The chosen position is stored so the next review dialog opens on the same
                // engine.
                SettingsUtils.putInt("KEY_REVIEW_ENGINE", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With no stored choice the default is entry 1 below Android M and entry 0 from M on.
        int engineIndex;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            engineIndex = SettingsUtils.getInt("KEY_REVIEW_ENGINE", 1);
        } else {
            engineIndex = SettingsUtils.getInt("KEY_REVIEW_ENGINE", 0);
        }
        // A stored index outside the list falls back to 0, e.g. a stored 2 with only two entries
        // selects entry 0.
        spinner.setSelection(engineIndex < 0 || engineIndex >= spinner.getCount() ? 0 : engineIndex);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.review_mode);
        builder.setView(view);
        builder.setCancelable(true);
        // The button is added without a handler here and given its listener after show, which
        // stops the dialog from closing by itself on OK; startReview closes it.
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.setNeutralButton(R.string.dialog_cancel, null);
        reviewDialog = builder.show();

        Window window = reviewDialog.getWindow();
        if (window != null) {
            // Clearing this flag lets text fields inside the engine panel open the soft keyboard.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        Button positiveButton = reviewDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener((v) -> {
            startReview(v);
        });
    }

    private void updateActionBar() {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(getTitleText());
            toolbar.setSubtitle(getSubtitleText());
        }
        // Stamped after the refresh so scheduleUpdate measures its 500 ms gap from here.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * 构造动作
     *
     * @param point       落子点
     * @param isBlackMove 是否是黑落子
     * @return 动作
     */
    protected MoveFactory toMove(Point point, boolean isBlackMove) {
        // Board points are 0-based x/y, while MoveFactory.createMove takes a 1-based row then column,
        // e.g. point (3, 15) becomes play(16, 4).
        if (point.x == -3) {
            // 认输
            return MoveFactory.createResignMove(isBlackMove);
        } else if (point.x == -1) {
            // 虚着
            return MoveFactory.createPassMove(isBlackMove);
        } else {
            // 落子
            return MoveFactory.createMove(point.y + 1, point.x + 1, new GoStone(isBlackMove));
        }
    }

    /**
     * Binds the views and applies the saved display settings to the board view; gameState must
     * already be assigned.
     */
    protected void initViews() {
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.engine_loading);
        }

        gameState.boardView = findViewById(R.id.board);
        toolbarView = findViewById(R.id.toolbar);
        expandableLayout = findViewById(R.id.expandable_layout);
        gameState.boardView.setDrawNumberStyle(AppSettings.getDrawNumberStyle());
        // Stone size setting 0, 1 or 2 maps to a spacing of 0, 2 or 4; any other value leaves the
        // board view's spacing unchanged.
        switch (AppSettings.getStoneSize()) {
            case 0:
                gameState.boardView.setStoneSpace(0);
                break;
            case 1:
                gameState.boardView.setStoneSpace(2);
                break;
            case 2:
                gameState.boardView.setStoneSpace(4);
                break;
        }
        gameState.boardView.setGoTheme(GoThemeManager.getInstance().getTheme(AppSettings.getThemeStyle()));
        gameState.boardView.setDisplayCoordinate(AppSettings.isDisplayCoordinates());
        // handleStonePlay plays the stone and capture sounds only while these are on.
        gameState.moveSoundOn = AppSettings.isPutStoneSoundEnable();
        gameState.captureSoundOn = AppSettings.isTakeStoneSoundEnable();

        pager = findViewById(R.id.pager);
        pagerTabStrip = findViewById(R.id.pager_tab);
        pagerTabStrip.setDrawFullUnderline(false);
        pagerTabStrip.setTextColor(getResources().getColor(R.color.colorPrimary));
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.colorPrimary));

        // Applied once here because onConfigurationChanged only covers later changes.
        updateLayoutForOrientation(getResources().getConfiguration());
    }

    @Override
    public void onMove(Point point, boolean isBlackMove, boolean undo) {
        // Controller move callbacks are posted to the UI thread, since the handlers change views;
        // the undo flag passes through unchanged.
        handleMoveOnUiThread(point, isBlackMove, undo);
    }

    /**
     * Replaces both board models with empty ones, dropping any earlier position.
     */
    protected void setGameConfig(GameConfig config) {
        gameState.config = config;
        // The feature board gets the komi, and the GoBoard gets the fixed size 19 and the
        // handicap.
        gameState.featureBoard = new FeatureBoard(config.mKomi);
        gameState.goBoard = new GoBoard(19, config.mHandicap);
    }

    protected void setEngines(GtpEngine black, GtpEngine white) {
        gameState.blackEngine = black;
        gameState.whiteEngine = white;
        gameState.gtpClient = new GameController(black, white);
        // The listener is registered before start so callbacks sent once the controller starts
        // reach this screen.
        gameState.gtpClient.addListener(this);
        // The engines connect and are set up at once; the screen pauses the game until its
        // service is bound.
        gameState.gtpClient.start();
    }

    @Override
    public void onEngineReady(boolean isBlack) {
        if (isBlack) {
            gameState.blackEngine.setBoardSize(19);
            gameState.blackEngine.setKomi(gameState.config.mKomi);
            gameState.blackEngine.setTimeSettings(gameState.config.mBlackTime);
        } else {
            gameState.whiteEngine.setBoardSize(19);
            gameState.whiteEngine.setKomi(gameState.config.mKomi);
            gameState.whiteEngine.setTimeSettings(gameState.config.mWhiteTime);
        }
    }

    /**
     * Hook for subclasses; this class never calls it.
     */
    protected abstract void onBoardReady();

    @Override
    public void onMovePlayed(Point point, boolean isBlackMove) {
        // Same path as onMove, but a played move is never an undo.
        handleMoveOnUiThread(point, isBlackMove, false);
    }

    /**
     * Marks the resigning colour in the game, records the resign move, gives the turn to the other
     * side and stops the clock. The undo flag is not used.
     */
    protected void resignGame(Point point, boolean isBlackMove, boolean undo) {
        gameState.featureBoard.getGame().resign(isBlackMove ? StoneColor.BLACK : StoneColor.WHITE);
        gameState.goBoard.makeMove(toMove(point, isBlackMove));
        gameState.blackToMove = !isBlackMove;
        stopTimer();
        scheduleUpdate();
        showMessageDialog(getString(R.string.dialog_resign_message, getString(isBlackMove ? R.string.black : R.string.white)));
    }

    /**
     * The dialog cannot be cancelled; with the heat map flag on, its positive button opens the
     * review dialog.
     */
    protected void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(message);
        builder.setCancelable(false);
        if (FeatureFlags.showHeatMap) {
            builder.setPositiveButton(R.string.dialog_review, (dialog, which) -> {
                onReviewDialogOk(dialog, which);
            });
            builder.setNegativeButton(R.string.dialog_cancel, null);
        } else {
            builder.setPositiveButton(R.string.dialog_ok, null);
        }
        builder.show();
    }

    protected String getTitleText() {
        return AppInfo.getAppName();
    }

    /**
     * The colour is passed as 1 for black and -1 for white, and the negated undo flag is passed
     * along; the clock restarts only for forward moves.
     */
    protected void handlePass(Point point, boolean isBlackMove, boolean undo) {
        gameState.featureBoard.playPassMoveInternal(isBlackMove ? (byte) 1 : (byte) -1, !undo);
        gameState.goBoard.makeMove(toMove(point, isBlackMove));
        gameState.blackToMove = !isBlackMove;
        if (!undo) {
            startClock();
        }
    }

    protected String getSubtitleText() {
        return "";
    }

    /**
     * Plays on the feature board first, which fills capturedGroups, then records the move in the
     * GoBoard and updates the view.
     */
    protected void handleStonePlay(Point point, boolean isBlackMove, boolean undo) {
        Set<Chain> capturedGroups = new HashSet<>();
        gameState.featureBoard.playMoveInternal(point.x, point.y, isBlackMove ? (byte) 1 : (byte) -1, capturedGroups, !undo);
        gameState.goBoard.makeMove(toMove(point, isBlackMove));
        gameState.blackToMove = !isBlackMove;

        // Remove captured stones
        int numRemoved = 0;
        // Captured stones are counted one by one so the sound below can tell a small capture from
        // a large one.
        for (Chain chain : capturedGroups) {
            for (Stone stone : chain.getStones()) {
                // The negated undo flag is passed along, so undoing a move removes stones
                // differently from playing one.
                gameState.boardView.removeStone(stone, !undo);
                numRemoved++;
            }
        }

        // Place the new stone
        Stone stone = new Stone();
        stone.color = isBlackMove ? StoneColor.BLACK : StoneColor.WHITE;
        stone.intersection = new Intersection(point.x, point.y);
        // Read after the feature board has played the move, so the stone shows the new move
        // number.
        stone.number = gameState.featureBoard.getCurrentMoveNumber();
        gameState.boardView.addStone(stone);

        // Clears any highlighted point and highlights the new stone instead.
        gameState.boardView.setHighlightIntersection(null);
        gameState.boardView.setHighlightStone(stone);

        if (!undo) {
            // The clock and sounds are only for forward moves, not for undo.
            startClock();

            if (gameState.moveSoundOn) {
                // Play the stone sound
                SoundPlayer.getInstance().play(BaseApplication.instance, gameState.boardView.getGoTheme().soundTheme.moveSound);
            }

            // Play a sound if there was a capture
            if (numRemoved > 0 && gameState.captureSoundOn) {
                // One or two captured stones play the capture sound, three or more play the larger
                // one, e.g. taking a three-stone chain.
                if (numRemoved <= 2) {
                    SoundPlayer.getInstance().play(BaseApplication.instance, gameState.boardView.getGoTheme().soundTheme.captureSound);
                } else {
                    SoundPlayer.getInstance().play(BaseApplication.instance, gameState.boardView.getGoTheme().soundTheme.captureManySound);
                }
            }
        }

    }

    /**
     * Coalesces refresh requests: a pending refresh is dropped, and the new one runs at once if
     * 500 ms have passed since the last refresh, otherwise when they have.
     */
    public void scheduleUpdate() {
        // 刷新时间
        handler.removeCallback(updateRunnable);
        if (System.currentTimeMillis() - lastUpdateTime < 500) {
            // The delay is what is left of the 500 ms, e.g. 200 ms after the last refresh the next
            // one is posted 300 ms later.
            handler.postDelayed(updateRunnable, 500 - (System.currentTimeMillis() - lastUpdateTime));
        } else {
            handler.post(updateRunnable);
        }
    }

    public void startClock() {
        // Starting the clock always restarts it from zero.
        restartTimer();
    }

    public void restartTimer() {
        // Stopping first ensures only one timer runs and resets elapsedTime.
        stopTimer();
        timerStartTime = System.currentTimeMillis();
        timer = new Timer();
        // The task runs at once and then every 500 ms on the timer's own thread; it only stores
        // the elapsed time and asks for a throttled refresh.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                elapsedTime = System.currentTimeMillis() - timerStartTime;
                // A destroyed activity stops its own clock so the timer thread ends.
                if (isActivityDestroyed()) {
                    // 停止时钟
                    stopTimer();
                } else {
                    scheduleUpdate();
                }
            }
        }, 0, 500);
    }

    /**
     * The field keeps the cancelled timer, so calling this again just cancels it again.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        elapsedTime = 0;
    }

    /**
     * Does nothing before setEngines has created the controller.
     */
    protected void pauseEngine() {
        if (gameState.gtpClient != null) {
            gameState.gtpClient.pause();
        }
    }

    /**
     * Does nothing before setEngines has created the controller.
     */
    protected void stopEngine() {
        if (gameState.gtpClient != null) {
            gameState.gtpClient.stop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (engine != null) {
            // Forwards results to the review engine, which may have started another screen from
            // its options view.
            engine.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutForOrientation(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is stopped on every destroy, but the temporary SGF is deleted only when
        // the screen is finishing, so a destroy for recreation keeps it for
        // onRestoreInstanceState.
        stopEngine();
        if (isFinishing()) {
            FileUtil.delete(StoragePaths.getDirectory(10) + "TMP.sgf");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // Reloads the game written by onSaveInstanceState; on a read or parse error
            // gameState.sgf is left as it was.
            gameState.sgf = SgfParser.parse(new File(StoragePaths.getDirectory(10) + "TMP.sgf"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SGFException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A save already in progress makes this call do nothing, so a quick second save is
        // skipped, not queued.
        if (!saving) {
            saving = true;
            // The write runs on a background thread so saving the instance state does not wait for
            // file output.
            new Thread() {
                @Override
                public void run() {
                    Game state = gameState.featureBoard.getGame();
                    String black = gameState.sgf != null ? gameState.sgf.mBlackPlayer : gameState.blackEngine.toString();
                    String white = gameState.sgf != null ? gameState.sgf.mWhitePlayer : gameState.whiteEngine.toString();
                    float komi = gameState.sgf != null ? gameState.sgf.mKomi : state.getKomi();
                    GameResult result = state.getGameResult();
                    // Unlike startReview, the result always comes from the live game, never from
                    // the loaded SGF.
                    String re = result != null ? result.toString() : "";
                    String gameName = gameState.sgf != null ? gameState.sgf.getGameName() : "";

                    // 保存SGF
                    String path = StoragePaths.getDirectory(10) + "TMP.sgf";
                    SgfWriter.write(gameState.goBoard, black, white, String.valueOf(komi), re, gameName, path);
                    // Cleared only after the write returns, which lets the next save start.
                    saving = false;
                }
            }.start();
        }
    }

}
