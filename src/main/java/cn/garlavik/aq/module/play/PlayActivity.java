/*
 * Runs a game of Go between the user and an AI engine. In onCreate the user's side gets a
 * HumanEngine and the other side gets an engine from AQEngineLauncher, and the helpers and log
 * pages are built on the shared game state. The engines are then paused and are resumed only when
 * PlayRunningService connects. When the AI side reports ready, onEngineReady replays the stored
 * SGF moves or the handicap stones into both engines and decides who moves first. Board touches,
 * in one of three move modes, and the confirm button send the user's move to the user's engine.
 * Two PlayState flags, canPlay and hasPendingMove, gate both the touch input and the settings menu
 * item, and the engine log lists refresh at most every 500 ms.
 */
package cn.garlavik.aq.module.play;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.core.engine.AQEngineLauncher;
import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.GameResult;
import cn.garlavik.aq.module.common.AppSettings;
import cn.garlavik.aq.module.common.BoardActivity;
import cn.garlavik.aq.module.common.CommonSettingsPresenter;
import cn.garlavik.aq.module.common.UsedTimeHelper;
import cn.garlavik.aq.module.common.FeatureFlags;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.common.GameInfoPresenter;
import cn.garlavik.aq.module.common.HawkEyeTaskHelper;
import cn.garlavik.aq.module.common.LogItemHolder;
import cn.garlavik.aq.module.common.LogPagerAdapter;
import cn.garlavik.aq.module.common.WinRatioHelper;
import cn.garlavik.aq.module.common.SgfSaveController;
import cn.garlavik.aq.module.common.ShareBoardHelper;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.service.PlayRunningService;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.DelayedHandler;
import cn.garlavik.lib.base.util.DraggableRelativeLayout;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.view.RecyclerViewEx;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.HumanEngine;
import cn.garlavik.lib.gtp.LimitQueue;
import cn.garlavik.lib.gtp.ResponseHandler;

import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 人机对弈界面
 */
public class PlayActivity extends BoardActivity implements BoardView.BoardListener {

    /**
     * Supplies the subtitle through getSubtitleText and is created in onCreate after initViews.
     */
    private PlayControlPresenter titleProvider;
    /**
     * Kept in a field so that the back dialog's save button can open the SGF save dialog.
     */
    private SgfSaveController sgfSaveHelper;

    // 引擎日志相关变量
    private RecyclerViewEx blackLogView;
    /**
     * Each log adapter shows a copied list of its engine's log queue, which the matching refresh
     * task replaces in full.
     */
    private DelegateAdapter<Pair<String, Integer>> blackLogAdapter;
    private RecyclerViewEx whiteLogView;
    private DelegateAdapter<Pair<String, Integer>> whiteLogAdapter;
    /**
     * Both handlers are bound to the main looper, so the refresh tasks update the lists on the UI
     * thread whatever thread reported the engine output.
     */
    private DelayedHandler blackLogHandler = new DelayedHandler(Looper.getMainLooper());
    /**
     * Time in milliseconds of the last black log refresh, which scheduleBlackLogRefresh uses to
     * keep refreshes 500 ms apart. It starts at 0, so the first refresh is posted at once.
     */
    private long lastBlackLogRefresh;
    private Runnable refreshBlackLogTask = new Runnable() {
        @Override
        public void run() {
            // Locks the queue object while copying it into a new ArrayList, so the adapter
            // receives a separate list rather than the live queue. It then scrolls to the last
            // index so the newest line stays in view.
            synchronized (gameState.blackEngine.getLogQueue()) {
                LimitQueue<Pair<String, Integer>> logs = gameState.blackEngine.getLogQueue();
                blackLogAdapter.setItems(new ArrayList<>(logs));
                blackLogView.scrollToPosition(blackLogAdapter.size() - 1);
            }
            // Stamped after the refresh, so the 500 ms spacing counts from when the list actually
            // changed.
            lastBlackLogRefresh = System.currentTimeMillis();
        }
    };
    private DelayedHandler whiteLogHandler = new DelayedHandler(Looper.getMainLooper());
    private long lastWhiteLogRefresh;
    /**
     * Same steps as the black task, but for the white engine's queue, list and timestamp.
     */
    private Runnable refreshWhiteLogTask = new Runnable() {
        @Override
        public void run() {
            synchronized (gameState.whiteEngine.getLogQueue()) {
                LimitQueue<Pair<String, Integer>> logs = gameState.whiteEngine.getLogQueue();
                whiteLogAdapter.setItems(new ArrayList<>(logs));
                whiteLogView.scrollToPosition(whiteLogAdapter.size() - 1);
            }
            lastWhiteLogRefresh = System.currentTimeMillis();
        }
    };
    /**
     * Stays null until onCreateOptionsMenu runs, and updateSettingMenuItem skips its work while it
     * is null.
     */
    private Menu optionsMenu;

    /**
     * onCreate pauses the engines before binding the service, so play starts only once this
     * callback resumes gtpClient. A disconnect takes no action.
     */
    private ServiceConnection engineServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            gameState.gtpClient.resume();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Packs the SGF and the config as extras under the two keys that onCreate reads back with
     * getSerializableExtra.
     */
    public static void start(Context context, SGF sgf, GameConfig gameConfig) {
        Intent intent = new Intent(context, PlayActivity.class);
        intent.putExtra("KEY_SGF", sgf);
        intent.putExtra("KEY_CONFIG", gameConfig);
        context.startActivity(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        // After the base views exist, routes confirm-button taps to onConfirmMove and board
        // touches to onBoardTouch, and registers this activity for board changes.
        super.initViews();

        gameState.confirmButton = findViewById(R.id.ok);
        gameState.confirmButton.setOnClickListener(PlayActivity.this::onConfirmMove);

        gameState.boardView.setOnTouchListener(PlayActivity.this::onBoardTouch);

        gameState.boardView.addBoardListener(this);
        // The board calls this on each change only, so the first move's button is set here.
        updateConfirmButton();
    }

    /**
     * The failure may be reported off the UI thread, so the dialog naming the failed side is
     * posted with runOnUiThread.
     */
    @Override
    public void onEngineFailed(boolean isBlack) {
        runOnUiThread(() -> showEngineConnectFail(isBlack));
    }

    @Override
    public void onEngineReady(boolean isBlack) {
        // Called once per side. Only the AI side's call enables play and replays the position;
        // only the white side's call restarts the timer.
        super.onEngineReady(isBlack);

        // 如果是AI执子
        if (isBlack != gameState.config.mIsHumanBlack) {
            ((PlayState) gameState).canPlay = true;
            // Example of the resume case: if the last stored move is black, shouldBlackPlay is
            // false. With the user as black, hasPendingMove = (false != true) = true, so the user
            // waits for the AI's white reply.
            if (gameState.sgf != null && !gameState.sgf.mMoves.isEmpty()) {
                SGFMove moveToReplay = gameState.sgf.mMoves.get(gameState.sgf.mMoves.size() - 1);
                boolean shouldBlackPlay = !moveToReplay.mIsBlack;
                // 棋盘上有棋子 需要等待落子
                ((PlayState) gameState).hasPendingMove = shouldBlackPlay != gameState.config.mIsHumanBlack;

                // Every stored move is sent to both engines with play before any notifyMove is
                // sent. Each loop stops as soon as the activity is destroyed.
                for (SGFMove move : gameState.sgf.mMoves) {
                    if (isActivityDestroyed()) {
                        return;
                    }
                    Point position = new Point(move.mPosition.x, move.mPosition.y);
                    gameState.blackEngine.play(position, move.mIsBlack);
                    gameState.whiteEngine.play(position, move.mIsBlack);
                }
                for (SGFMove move : gameState.sgf.mMoves) {
                    if (isActivityDestroyed()) {
                        return;
                    }
                    Point position = new Point(move.mPosition.x, move.mPosition.y);
                    gameState.blackEngine.notifyMove(position, move.mIsBlack, true);
                    gameState.whiteEngine.notifyMove(position, move.mIsBlack, true);
                }

                // The feature board is refreshed on the UI thread once the whole replay is done.
                runOnUiThread(this::updateFeaturesAfterMoves);

                // Tells the client which colour moves next, as derived from the last stored move.
                gameState.gtpClient.setBlackFirst(shouldBlackPlay);
            } else {
                // With handicap stones and no stored moves, white moves next. The user must
                // therefore wait exactly when the user plays black, which is why hasPendingMove
                // takes mIsHumanBlack.
                if (gameState.config.mHandicap != 0) {
                    ((PlayState) gameState).hasPendingMove = gameState.config.mIsHumanBlack;

                    for (MoveFactory handicapMove : gameState.goBoard.getHandicapMoves()) {
                        if (isActivityDestroyed()) {
                            return;
                        }
                        // Handicap moves use 1-based column and row, while engine points are
                        // 0-based. For example, column 4 and row 4 become Point(3, 3). Every
                        // handicap stone is played as black.
                        Point position = new Point(handicapMove.getColumn() - 1, handicapMove.getRow() - 1);
                        gameState.blackEngine.play(position, true);
                        gameState.whiteEngine.play(position, true);
                    }
                    for (MoveFactory handicapMove : gameState.goBoard.getHandicapMoves()) {
                        if (isActivityDestroyed()) {
                            return;
                        }
                        Point position = new Point(handicapMove.getColumn() - 1, handicapMove.getRow() - 1);
                        gameState.blackEngine.notifyMove(position, true, true);
                        gameState.whiteEngine.notifyMove(position, true, true);
                    }

                    runOnUiThread(this::updateFeaturesAfterHandicap);

                    // After the handicap stones, white is set to move first.
                    gameState.gtpClient.setBlackFirst(false);
                } else {
                    // 先手 等待落子
                    ((PlayState) gameState).hasPendingMove = !gameState.config.mIsHumanBlack;
                }
            }
        }

        // 重开计时
        if (!isBlack) {
            // Restarting only on the white side's call means the timer restarts once per engine
            // start, not once per side.
            restartTimer();
        }
    }

    @Override
    public void onMovePlayed(Point position, boolean isBlack) {
        // Only a move by the AI clears the wait. The human's own move is what set the flag, on the UI thread after
        // the engine has the move, so the clearing waits its turn there, before the board and its buttons update.
        if (isBlack != gameState.config.mIsHumanBlack) {
            // The flag is cleared through runOnUiThread, so it changes on the same thread that
            // sets it after a user move.
            runOnUiThread(() -> ((PlayState) gameState).hasPendingMove = false);
        }
        super.onMovePlayed(position, isBlack);
    }

    /**
     * Picks the dialog from the raw score. A non-empty text that parses is stored as the game
     * result and shown. A non-empty text that does not parse leads to the retry variant, and an
     * empty or null text leads to the plain failure dialog.
     */
    @Override
    public void onScore(String rawResult) {
        super.onScore(rawResult);
        // The base handling runs first; after that, nothing is shown if the activity has already
        // been destroyed.
        if (isActivityDestroyed()) {
            return;
        }
        Runnable runnable;
        if (!TextUtils.isEmpty(rawResult)) {
            GameResult result = GameResult.tryParse(rawResult);
            if (result != null) {
                // The result is stored on the game, and getTitleText reads it back once the game
                // reports that it is finished.
                gameState.featureBoard.getGame().setGameResult(result);
                runOnUiThread(() -> showGameResult(result));
                return;
            }
            runnable = this::showCountingFailureRetry;
        } else {
            runnable = this::showCountingFailure;
        }
        runOnUiThread(runnable);
    }

    private void showGameResult(GameResult gameResult) {
        // A winner of 'B' names black, and any other value names white. The "#0.#" format keeps at
        // most one decimal, so a score of 6.5 shows as 6.5 and 7.0 shows as 7.
        String winner = getString(gameResult.getWinner() == 'B' ? R.string.black : R.string.white);
        String message = getString(R.string.gtp_game_result, winner, new DecimalFormat("#0.#").format(gameResult.getScore()));
        showMessageDialog(message);
    }

    private void showCountingFailure() {
        showMessageDialog(AppInfo.getAppName(),
                getString(R.string.dialog_counting_failed_message),
                getString(R.string.dialog_ok));
    }

    private void showCountingFailureRetry() {
        showMessageDialog(AppInfo.getAppName(),
                getString(R.string.dialog_counting_failed_message),
                getString(R.string.dialog_ok));
    }

    @Override
    protected String getSubtitleText() {
        // The subtitle text comes from the control presenter's current status.
        return titleProvider.getStatusText();
    }

    @Override
    public void onStopped() {
        // Once play has stopped, clearing both flags makes onBoardTouch ignore touches and
        // disables the settings item through refreshMenuState.
        super.onStopped();
        ((PlayState) gameState).hasPendingMove = false;
        ((PlayState) gameState).canPlay = false;
        refreshMenuState();
    }

    @Override
    public void updateConfirmButton() {
        // 仅在确认按钮落子模式且轮到用户时显示确认按钮
        gameState.confirmButton.setVisibility(
                AppSettings.getMoveWay() == 2
                        && gameState.config.mIsHumanBlack == gameState.blackToMove ? View.VISIBLE : View.GONE
        );
    }

    @Override
    public void updateActionBar() {
    }

    private void updateFeaturesAfterHandicap() {
        // Recomputes the feature board after the handicap stones have been replayed; it is posted
        // to the UI thread from onEngineReady.
        gameState.featureBoard.updateFeature();
    }

    private void updateFeaturesAfterMoves() {
        // Recomputes the feature board after the stored SGF moves have been replayed; it is posted
        // to the UI thread from onEngineReady.
        gameState.featureBoard.updateFeature();
    }

    private void updateSettingMenuItem() {
        // Does nothing until both the menu and the client exist, and returns quietly if the menu
        // has no settings item.
        if (optionsMenu != null && gameState.gtpClient != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_game_setting);
            if (item == null) {
                return;
            }
            // The settings item is enabled only while the client runs, play is allowed and no user
            // move is waiting for a reply, which in effect means during the user's turn.
            item.setEnabled(gameState.gtpClient.isRunning() && ((PlayState) gameState).canPlay
                    && !((PlayState) gameState).hasPendingMove);
        }
    }

    private void refreshMenuState() {
        // Posts the update to the UI thread, so the engine callbacks onTurn and onStopped can call
        // it directly.
        runOnUiThread(this::updateSettingMenuItem);
    }

    private void showBackDialog() {
        // OK finishes the activity, the save button opens the SGF save dialog, and cancel only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(R.string.dialog_back_message);
        builder.setPositiveButton(R.string.dialog_ok, PlayActivity.this::onExitConfirmed);
        builder.setNegativeButton(R.string.menu_save_sgf, PlayActivity.this::onSaveSgfChosen);
        builder.setNeutralButton(R.string.dialog_cancel, null);
        builder.show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void showEngineConnectFail(boolean isBlack) {
        // Names the side whose engine failed to connect, using the play mode string as the title.
        showMessageDialog(R.string.play_mode,
                getString(R.string.engine_connect_fail, getString(isBlack ? R.string.black : R.string.white)),
                R.string.dialog_ok);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves at once: the user must confirm, save, or cancel in the dialog.
        showBackDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.play_menu, menu);
        this.optionsMenu = menu;
        // The hawk eye item is shown only when FeatureFlags.showAds is set.
        this.optionsMenu.findItem(R.id.action_hawk_eye).setVisible(FeatureFlags.showAds);

        // The menu may be created after play has started, so the settings item is brought in line
        // with the current flags right away.
        refreshMenuState();

        return true;
    }

    @Override
    protected void onBoardReady() {
        // Builds two log pages in the order black then white, and the titles below follow the same
        // order. The refresh tasks use the adapters and views set here.
        List<View> views = new ArrayList<>();

        // 黑方引擎日志
        View blackLogLayout = ViewInflater.inflate(this, R.layout.vw_log_list);
        blackLogView = blackLogLayout.findViewById(R.id.list);
        LinearLayoutManager blackLayoutManager = new LinearLayoutManager(this);
        blackLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        blackLogView.setLayoutManager(blackLayoutManager);
        blackLogView.setNestedScrollingEnabled(false);
        // Every log line is rendered with a new LogItemHolder, whatever the item is.
        blackLogAdapter = new DelegateAdapter<Pair<String, Integer>>(blackLogView, false) {
            @NonNull
            @Override
            public ItemDelegate<Pair<String, Integer>> resolveDelegate(Object item) {
                return new LogItemHolder();
            }
        };
        blackLogView.setAdapter(blackLogAdapter);
        views.add(blackLogLayout);

        // 白方引擎日志
        View whiteLogLayout = ViewInflater.inflate(this, R.layout.vw_log_list);
        whiteLogView = whiteLogLayout.findViewById(R.id.list);
        LinearLayoutManager whiteLayoutManager = new LinearLayoutManager(this);
        whiteLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        whiteLogView.setLayoutManager(whiteLayoutManager);
        whiteLogView.setNestedScrollingEnabled(false);
        // Same setup as the black page, for the white engine's log.
        whiteLogAdapter = new DelegateAdapter<Pair<String, Integer>>(whiteLogView, false) {
            @NonNull
            @Override
            public ItemDelegate<Pair<String, Integer>> resolveDelegate(Object item) {
                return new LogItemHolder();
            }
        };
        whiteLogView.setAdapter(whiteLogAdapter);
        views.add(whiteLogLayout);

        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.tab_title_log_b));
        titles.add(getString(R.string.tab_title_log_w));
        // The finished page adapter is handed to the shared side pager.
        sidePanel = new LogPagerAdapter(views, titles);
        pager.setAdapter(sidePanel);
    }

    @Override
    public void onTurn(boolean isBlack) {
        // On each turn change, the settings item's enabled state is brought back in line with the
        // flags.
        refreshMenuState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        // The state must be a PlayState, because the rest of this class casts gameState to
        // PlayState to reach canPlay and hasPendingMove.
        gameState = new PlayState();
        gameState.sgf = (SGF) getIntent().getSerializableExtra("KEY_SGF");
        setGameConfig((GameConfig) getIntent().getSerializableExtra("KEY_CONFIG"));

        GtpEngine blackEngine;
        GtpEngine whiteEngine;
        // The user's colour decides which side gets the HumanEngine. If the AI client cannot be
        // obtained, the error is reported and the activity finishes before any view or helper is
        // built.
        if (gameState.config.mIsHumanBlack) {
            blackEngine = new HumanEngine();
            whiteEngine = AQEngineLauncher.getClient(gameState.config.mWhiteConfig);
            if (whiteEngine == null) {
                MobclickAgent.reportError(BaseApplication.instance, "PlayActivity onCreate failed:" + gameState.config);
                finish();
                return;
            }
            // Only the AI engine receives this activity as its move listener.
            whiteEngine.setMoveListener(this);
        } else {
            blackEngine = AQEngineLauncher.getClient(gameState.config.mBlackConfig);
            whiteEngine = new HumanEngine();
            if (blackEngine == null) {
                MobclickAgent.reportError(BaseApplication.instance, "PlayActivity onCreate failed:" + gameState.config);
                finish();
                return;
            }
            blackEngine.setMoveListener(this);
        }
        // Both engines report log output, and each report leads only to a throttled refresh of
        // that side's page.
        blackEngine.setLogListener(PlayActivity.this::onBlackEngineOutput);
        whiteEngine.setLogListener(PlayActivity.this::onWhiteEngineOutput);
        setEngines(blackEngine, whiteEngine);

        // The AI engine counts the final score; the HumanEngine cannot.
        gameState.gtpClient.setScoreEngine(gameState.config.mIsHumanBlack ? whiteEngine : blackEngine);

        // 初始化
        initViews();

        // Created after initViews, once the views it reads exist.
        titleProvider = new PlayControlPresenter(this, (PlayState) gameState);

        // 各种帮助类
        new HawkEyeTaskHelper(this, gameState);
        new WinRatioHelper(this, gameState);
        new UsedTimeHelper(this, gameState);
        sgfSaveHelper = new SgfSaveController(this, gameState);
        new ShareBoardHelper(this, gameState);
        new GameInfoPresenter(this, gameState);
        new GameSettingsPresenter(this, (PlayState) gameState);
        new CommonSettingsPresenter(this, gameState);

        // The log pages are built here, right after the helpers.
        onBoardReady();

        // The engines stay paused until the service connection resumes them.
        pauseEngine();

        // 绑定Service
        bindService(new Intent(this, PlayRunningService.class),
                engineServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * The engine and queue arguments are ignored; the refresh task always reads the white engine's
     * queue itself.
     */
    private void onWhiteEngineOutput(GtpEngine gtpEngine, LimitQueue<Pair<String, Integer>> limitQueue) {
        scheduleWhiteLogRefresh();
    }

    /**
     * The engine and queue arguments are ignored; the refresh task always reads the black engine's
     * queue itself.
     */
    private void onBlackEngineOutput(GtpEngine gtpEngine, LimitQueue<Pair<String, Integer>> limitQueue) {
        scheduleBlackLogRefresh();
    }

    // 两次刷新之间至少间隔500毫秒
    private void scheduleBlackLogRefresh() {
        // Removing any pending task first makes a burst of output collapse into a single refresh.
        // For example, if the last refresh was 200 ms ago, the task is posted with a 300 ms delay;
        // if it was 600 ms ago, the task is posted at once.
        blackLogHandler.removeCallback(refreshBlackLogTask);
        if (System.currentTimeMillis() - lastBlackLogRefresh < 500) {
            blackLogHandler.postDelayed(refreshBlackLogTask, 500 - (System.currentTimeMillis() - lastBlackLogRefresh));
        } else {
            blackLogHandler.post(refreshBlackLogTask);
        }
    }

    private void scheduleWhiteLogRefresh() {
        // Same throttling as the black side, using the white handler, task and timestamp.
        whiteLogHandler.removeCallback(refreshWhiteLogTask);
        if (System.currentTimeMillis() - lastWhiteLogRefresh < 500) {
            whiteLogHandler.postDelayed(refreshWhiteLogTask, 500 - (System.currentTimeMillis() - lastWhiteLogRefresh));
        } else {
            whiteLogHandler.post(refreshWhiteLogTask);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException for a connection that was never bound, as
        // happens when onCreate finishes early. The exception is caught here so destruction can
        // continue.
        try {
            unbindService(engineServiceConnection);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (gameState.boardView != null) {
            gameState.boardView.removeBoardListener(this);
        }
        // Only when the activity is really finishing is the AI client released from the launcher,
        // keyed by the AI side's config.
        if (isFinishing()) {
            AQEngineLauncher.removeClient(gameState.config.mIsHumanBlack ? gameState.config.mWhiteConfig : gameState.config.mBlackConfig);
        }
    }

    @Override
    public String getTitleText() {
        Game game = gameState.featureBoard.getGame();
        // For a finished game, a positive score shows the points margin, and a score of zero or
        // less shows a win by resignation.
        if (game.isFinished()) {
            GameResult gameResult = game.getGameResult();
            String winner = getString(gameResult.getWinner() == 'B' ? R.string.black : R.string.white);
            if (gameResult.getScore() > 0) {
                return getString(R.string.gtp_game_result, winner, new DecimalFormat("#0.#").format(gameResult.getScore()));
            } else {
                return getString(R.string.gtp_resign_win, winner);
            }
        } else {
            // The move number shown is the current move number plus one. On the AI's turn, the
            // title shows elapsed time in whole seconds; for example, 12345 ms shows as 12.
            if (gameState.config.mIsHumanBlack == gameState.blackToMove) {
                return getString(R.string.move_number, gameState.featureBoard.getCurrentMoveNumber() + 1)
                        + " " + getString(R.string.your_turn);
            } else {
                return getString(R.string.move_number, gameState.featureBoard.getCurrentMoveNumber() + 1)
                        + " " + getString(R.string.analysis_time, elapsedTime / 1000L);
            }
        }
    }

    private boolean onBoardTouch(View v, MotionEvent e) {
        // While the client is stopped, play is off, or a user move awaits its reply, the touch is
        // not consumed. For an ACTION_DOWN that means this listener receives none of the rest of
        // that gesture.
        Intersection intersection = gameState.boardView.findIntersection(e.getX(), e.getY());
        if (!gameState.gtpClient.isRunning()) {
            return false;
        }
        if (!((PlayState) gameState).canPlay) {
            return false;
        }
        if (((PlayState) gameState).hasPendingMove) {
            return false;
        }
        if (intersection != null) {
            switch (AppSettings.getMoveWay()) {
                case 0:
                    // 再次点击高亮的交叉点时落子
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            Intersection highlightIntersection = gameState.boardView.getHighlightIntersection();
                            if (intersection.equals(highlightIntersection)) {
                                // The board index is x + y * 19 and the colour is 1 for black or
                                // -1 for white. For example, point (3, 15) checks index 288. The
                                // move goes to the user's own engine, and hasPendingMove is set
                                // only if the engine accepted it.
                                if (gameState.featureBoard.isLegal(highlightIntersection.x + highlightIntersection.y * 19,
                                        gameState.blackToMove ? (byte) 1 : (byte) -1)
                                        && GtpEngine.isSuccess(gameState.config.mIsHumanBlack
                                        ? gameState.blackEngine.play(new Point(highlightIntersection.x, highlightIntersection.y), true)
                                        : gameState.whiteEngine.play(new Point(highlightIntersection.x, highlightIntersection.y), false))) {
                                    ((PlayState) gameState).hasPendingMove = true;
                                }
                                // Tapping the highlighted point again makes the move attempt and
                                // leaves the event unconsumed. Tapping any other point falls
                                // through and moves the highlight there.
                                return false;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE:
                            // A drag cannot create a highlight where none exists; it can only move
                            // one that already exists.
                            if (gameState.boardView.getHighlightIntersection() == null) {
                                return true;
                            }
                            break;
                        default:
                            // Other actions, such as ACTION_UP, are consumed without changing the
                            // highlight.
                            return true;
                    }
                    break;
                case 1:
                    // 抬起时直接落子
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            break;
                        // In this mode the highlight follows the finger, and the move is tried at
                        // the point where the finger lifts, using the same legality and engine
                        // checks as the second-tap mode.
                        case MotionEvent.ACTION_UP:
                            if (gameState.featureBoard.isLegal(intersection.x + intersection.y * 19,
                                    gameState.blackToMove ? (byte) 1 : (byte) -1)
                                    && GtpEngine.isSuccess(gameState.config.mIsHumanBlack
                                    ? gameState.blackEngine.play(new Point(intersection.x, intersection.y), true)
                                    : gameState.whiteEngine.play(new Point(intersection.x, intersection.y), false))) {
                                ((PlayState) gameState).hasPendingMove = true;
                            }
                            return true;
                        default:
                            return true;
                    }
                    break;
                // Mode 2: touches only move the highlight. The move itself is made from the
                // confirm button in onConfirmMove.
                case 2:
                    // 只高亮交叉点 由确认按钮落子
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            break;
                        default:
                            return true;
                    }
                    break;
                default:
                    return true;
            }
            // Reached only through the break paths, which move the highlight to the touched point.
            gameState.boardView.setHighlightIntersection(intersection);
        }
        // Touches that miss every intersection are still consumed.
        return true;
    }

    private void onConfirmMove(View view) {
        // Plays the highlighted point with the same legality check, board index and engine call as
        // a touch move. The button is visible only on the user's turn in mode 2, and
        // hasPendingMove is set only when the engine accepts the move.
        Intersection highlightIntersection = gameState.boardView.getHighlightIntersection();
        if (highlightIntersection != null
                && gameState.featureBoard.isLegal(highlightIntersection.x + highlightIntersection.y * 19,
                gameState.blackToMove ? (byte) 1 : (byte) -1)
                && GtpEngine.isSuccess(gameState.config.mIsHumanBlack
                ? gameState.blackEngine.play(new Point(highlightIntersection.x, highlightIntersection.y), true)
                : gameState.whiteEngine.play(new Point(highlightIntersection.x, highlightIntersection.y), false))) {
            ((PlayState) gameState).hasPendingMove = true;
        }
    }

    private void onSaveSgfChosen(DialogInterface dialogInterface, int which) {
        // Opens the save dialog from the back dialog's save button; the activity stays open
        // afterwards.
        sgfSaveHelper.showSaveDialog();
    }

    @Override
    protected MoveFactory toMove(Point position, boolean isBlack) {
        // A point with x = -1 maps to a pass and x = -3 to a resignation. A pass returns before
        // any timing data is attached.
        if (position.x == -1) {
            return MoveFactory.createPassMove(isBlack);
        }
        MoveFactory newMove;
        if (position.x == -3) {
            newMove = MoveFactory.createResignMove(isBlack);
        } else {
            // Engine points are 0-based, while createMove takes a 1-based row and then column. For
            // example, Point(3, 15) becomes row 16 and column 4.
            newMove = MoveFactory.createMove(position.y + 1, position.x + 1, new GoStone(isBlack));
        }

        // 添加时间相关
        ResponseHandler responseHandler = null;
        // The win ratio comes only from the AI engine's response handler, so human moves carry
        // none.
        if (gameState.config.mIsHumanBlack && !isBlack) {
            responseHandler = gameState.whiteEngine.getResponseHandler();
        } else if (!gameState.config.mIsHumanBlack && isBlack) {
            responseHandler = gameState.blackEngine.getResponseHandler();
        }
        if (responseHandler != null) {
            newMove.setWinRatio(responseHandler.getWinRatio());
        }
        // Every move except a pass carries the elapsed time, resignations included.
        newMove.setUsedTime(elapsedTime);
        return newMove;
    }

    @Override
    protected void handlePass(Point position, boolean isBlack, boolean undo) {
        super.handlePass(position, isBlack, undo);
        // A pass leaves the stones as they were, so the board does not update the button.
        updateConfirmButton();

        // The notice appears only for an AI pass that does not make two passes in a row.
        Game game = gameState.featureBoard.getGame();
        if (!game.hasTwoPass() && gameState.config.mIsHumanBlack != isBlack) {
            // 弹出对话框 提示对方停一手
            showMessageDialog(AppInfo.getAppName(),
                    getString(R.string.dialog_pass_message, getString(isBlack ? R.string.black : R.string.white)),
                    getString(R.string.dialog_ok));
        }
    }
}
