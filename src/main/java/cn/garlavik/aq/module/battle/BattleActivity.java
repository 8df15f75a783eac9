/*
 * Runs a game in which one engine plays Black and another plays White, and shows each engine's log
 * on its own page of the side pager. onCreate reads the SGF and GameConfig that start put in the
 * Intent, gets both engines from AQEngineLauncher, wires their listeners, and builds the toolbar
 * and helpers on the shared gameState. It then pauses the engines and binds BattleRunningService,
 * whose connection callback resumes the GTP client. When the white engine reports ready,
 * onEngineReady feeds the SGF moves or handicap stones to both engines and sets who moves next.
 * Engine clients are removed from the launcher only when the activity is finishing.
 */
package cn.garlavik.aq.module.battle;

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
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.core.engine.AQEngineLauncher;
import cn.garlavik.aq.core.model.Game;
import cn.garlavik.aq.core.model.GameResult;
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
import cn.garlavik.aq.service.BattleRunningService;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.DelayedHandler;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.view.RecyclerViewEx;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.LimitQueue;
import cn.garlavik.lib.gtp.ResponseHandler;

import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 对战页面，黑白双方各由一个引擎执行
 */
public class BattleActivity extends BoardActivity {

    // 黑方日志列表的节流刷新
    private DelayedHandler blackLogHandler = new DelayedHandler(Looper.getMainLooper());
    /**
     * Copies the black engine's log queue while holding the queue's own lock, so the adapter gets
     * a snapshot that cannot change during the copy as long as writers lock the same queue. It
     * then scrolls to the last entry.
     */
    private Runnable blackLogRefresher = new Runnable() {
        public void run() {
            synchronized (gameState.blackEngine.getLogQueue()) {
                LimitQueue<Pair<String, Integer>> logQueue = gameState.blackEngine.getLogQueue();
                blackLogAdapter.setItems(new ArrayList<>(logQueue));
                blackLogView.scrollToPosition(blackLogAdapter.size() - 1);
            }
            // The timestamp is taken after the redraw, and scheduleBlackLogRefresh measures its
            // 500 ms gap from it.
            lastBlackLogUpdate = System.currentTimeMillis();
        }
    };
    /**
     * Time of the last black log redraw in milliseconds; it starts at 0, so the first refresh is
     * posted at once.
     */
    private long lastBlackLogUpdate;

    // 白方日志列表的节流刷新
    private DelayedHandler whiteLogHandler = new DelayedHandler(Looper.getMainLooper());
    /**
     * Mirror of blackLogRefresher for the white engine's queue, adapter and list.
     */
    private Runnable whiteLogRefresher = new Runnable() {
        public void run() {
            synchronized (gameState.whiteEngine.getLogQueue()) {
                LimitQueue<Pair<String, Integer>> logQueue = gameState.whiteEngine.getLogQueue();
                whiteLogAdapter.setItems(new ArrayList<>(logQueue));
                whiteLogView.scrollToPosition(whiteLogAdapter.size() - 1);
            }
            lastWhiteLogUpdate = System.currentTimeMillis();
        }
    };
    private long lastWhiteLogUpdate;

    /**
     * The lists and adapters are assigned in onBoardReady and read by the two refreshers.
     */
    private RecyclerViewEx blackLogView;
    private DelegateAdapter<Pair<String, Integer>> blackLogAdapter;
    private RecyclerViewEx whiteLogView;
    private DelegateAdapter<Pair<String, Integer>> whiteLogAdapter;

    // 保存棋谱的功能
    private SgfSaveController sgfSaveController;

    // 对局状态显示
    private BattleToolbarSegment battleController;

    // 刷新黑方引擎日志
    private void scheduleBlackLogRefresh() {
        // Dropping the pending refresh first means a burst of log lines leaves only one queued
        // redraw, which caps the redraws at roughly two per second.
        blackLogHandler.removeCallback(blackLogRefresher);
        // If the last refresh was under 500 ms ago, the refresh waits what is left of the 500 ms.
        // For example, 200 ms after the last update it waits 300 ms.
        if (System.currentTimeMillis() - lastBlackLogUpdate < 500) {
            blackLogHandler.postDelayed(blackLogRefresher,
                    500 - (System.currentTimeMillis() - lastBlackLogUpdate));
        } else {
            blackLogHandler.post(blackLogRefresher);
        }
    }

    // 刷新白方引擎日志
    private void scheduleWhiteLogRefresh() {
        // Same throttle as scheduleBlackLogRefresh, using the white handler and timestamp. For
        // example, 450 ms after the last update the redraw waits 50 ms.
        whiteLogHandler.removeCallback(whiteLogRefresher);
        if (System.currentTimeMillis() - lastWhiteLogUpdate < 500) {
            whiteLogHandler.postDelayed(whiteLogRefresher,
                    500 - (System.currentTimeMillis() - lastWhiteLogUpdate));
        } else {
            whiteLogHandler.post(whiteLogRefresher);
        }
    }

    // 显示对局结果
    private void showGameResult(GameResult gameResult) {
        // 'B' means Black and any other winner char is shown as White. "#0.#" keeps at most one
        // decimal, so a score of 7.5 prints as "7.5" and 12.0 as "12".
        String winner = getString(gameResult.getWinner() == 'B' ? R.string.black : R.string.white);
        String message = getString(
                R.string.gtp_game_result,
                winner,
                new DecimalFormat("#0.#").format(gameResult.getScore())
        );
        showMessageDialog(message);
    }

    // 无法统计结果提示
    private void showCountingFailed() {
        showMessageDialog(
                AppInfo.getAppName(),
                getString(R.string.dialog_counting_failed_message),
                getString(R.string.dialog_ok)
        );
    }
    // 无法解析结果
    private void showUnparsableResult() {
        // Uses the same title, message and button as showCountingFailed, so an empty result and an
        // unparsable one look the same to the user.
        showMessageDialog(
                AppInfo.getAppName(),
                getString(R.string.dialog_counting_failed_message),
                getString(R.string.dialog_ok)
        );
    }

    // 弹窗确认退出
    private void showBackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(R.string.dialog_back_message);
        // OK closes the page, and onDestroy then releases both engines because isFinishing is
        // true. Save SGF only opens the save dialog and keeps the page open. Cancel just closes
        // the dialog.
        builder.setPositiveButton(R.string.dialog_ok, this::finishBattle);
        builder.setNegativeButton(R.string.menu_save_sgf, this::onSaveSgfChosen);
        builder.setNeutralButton(R.string.dialog_cancel, null);
        builder.show();
    }

    // 黑方引擎日志更新
    private void onBlackOutput(GtpEngine gtpEngine, LimitQueue<Pair<String, Integer>> engineLog) {
        // Only schedules a throttled redraw; the refresher reads the log queue through gameState.
        scheduleBlackLogRefresh();
    }

    // 白方引擎日志更新
    private void onWhiteOutput(GtpEngine gtpEngine, LimitQueue<Pair<String, Integer>> engineLog) {
        scheduleWhiteLogRefresh();
    }

    // 返回弹窗中保存棋谱
    private void onSaveSgfChosen(DialogInterface dialogInterface, int i) {
        sgfSaveController.showSaveDialog();
    }

    // 弹窗结束本局对战
    private void finishBattle(DialogInterface dialogInterface, int i) {
        // Called when the user confirms leaving from the back dialog.
        finish();
    }

    // 引擎连接失败提示
    private void showEngineConnectFailure(boolean isBlack) {
        // The message names the side whose engine failed.
        showMessageDialog(
                R.string.battle_mode,
                getString(R.string.engine_connect_fail, getString(isBlack ? R.string.black : R.string.white)),
                R.string.dialog_ok
        );
    }

    // 连接服务
    private ServiceConnection battleServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Undoes the pauseEngine call made in onCreate, so the engines start playing only once
            // the service is bound.
            gameState.gtpClient.resume();
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    // 启动对战页面
    public static void start(Context context, SGF sgf, GameConfig gameConfig) {
        Intent intent = new Intent(context, BattleActivity.class);
        // These keys must match the ones onCreate reads. SGF and GameConfig go in as Serializable
        // extras, and the SGF may be null.
        intent.putExtra("KEY_SGF", sgf);
        intent.putExtra("KEY_CONFIG", gameConfig);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battle);

        // 获得Intent传入的参数
        gameState = new BattleSession();
        // May be null; onEngineReady checks for null before replaying any moves.
        gameState.sgf = (SGF) getIntent().getSerializableExtra("KEY_SGF");
        setGameConfig((GameConfig) getIntent().getSerializableExtra("KEY_CONFIG"));

        // 根据配置加载引擎
        GtpEngine mBlackEngine = AQEngineLauncher
                .getClient(gameState.config.mBlackConfig);
        GtpEngine mWhiteEngine = AQEngineLauncher
                .getClient(gameState.config.mWhiteConfig);

        // If either engine cannot be created, the error is reported with the config and the page
        // closes. The early return skips views, helpers and service binding, which onDestroy has
        // to tolerate.
        if (mBlackEngine == null || mWhiteEngine == null) {
            MobclickAgent.reportError(BaseApplication.instance, "BattleActivity onCreate failed:" + gameState.config);
            finish();
            return;
        }

        mBlackEngine.setLogListener(this::onBlackOutput);
        // Only the white engine gets this activity as its move listener; the black engine gets
        // only a log listener.
        mWhiteEngine.setMoveListener(this);
        mWhiteEngine.setLogListener(this::onWhiteOutput);
        setEngines(mBlackEngine, mWhiteEngine);

        initViews();

        // 初始化各功能模块
        battleController = new BattleToolbarSegment(this, (BattleSession) gameState);
        // These helpers are built against this activity and gameState, and no reference to them is
        // kept here.
        new HawkEyeTaskHelper(this, gameState);
        new WinRatioHelper(this, gameState);
        new UsedTimeHelper(this, gameState);

        // Kept in a field because the back dialog's Save SGF button calls it.
        sgfSaveController = new SgfSaveController(this, gameState);
        new ShareBoardHelper(this, gameState);
        new GameInfoPresenter(this, gameState);
        new CommonSettingsPresenter(this, gameState);

        // 初始化日志面板
        onBoardReady();

        // The engines stay paused until battleServiceConnection resumes the GTP client.
        pauseEngine();
        // 绑定对战服务
        Intent intent = new Intent(this, BattleRunningService.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(intent, battleServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unbindService throws for a connection that was never bound, which happens when onCreate
        // returned early, so the call is wrapped.
        try {
            unbindService(battleServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 退出页面时释放引擎
        if (isFinishing()) {
            // Removal happens only when finishing. A destroy that is not a finish, such as a
            // recreation, leaves both clients registered in the launcher.
            AQEngineLauncher.removeClient(gameState.config.mBlackConfig);
            AQEngineLauncher.removeClient(gameState.config.mWhiteConfig);
        }
    }

    @Override
    protected void onBoardReady() {
        // Page 0 holds the black log and page 1 the white log, and the titles are added in the
        // same order.
        List<View> views = new ArrayList<>();

        // 黑方日志列表
        View blackView = ViewInflater.inflate(this, R.layout.vw_log_list);
        blackLogView = blackView.findViewById(R.id.list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        blackLogView.setLayoutManager(llm);
        blackLogView.setNestedScrollingEnabled(false);

        // Every log row, whatever its content, is bound by a new LogItemHolder.
        blackLogAdapter = new DelegateAdapter<Pair<String, Integer>>(blackLogView, false) {

            @NonNull
            @Override
            public ItemDelegate<Pair<String, Integer>> resolveDelegate(Object object) {
                return new LogItemHolder();
            }
        };
        blackLogView.setAdapter(blackLogAdapter);
        views.add(blackView);

        // 白方日志列表
        View whiteView = ViewInflater.inflate(this, R.layout.vw_log_list);
        whiteLogView = whiteView.findViewById(R.id.list);
        LinearLayoutManager wlm = new LinearLayoutManager(this);
        wlm.setOrientation(LinearLayoutManager.VERTICAL);
        whiteLogView.setLayoutManager(wlm);
        whiteLogView.setNestedScrollingEnabled(false);

        whiteLogAdapter = new DelegateAdapter<Pair<String, Integer>>(whiteLogView, false) {

            @NonNull
            @Override
            public ItemDelegate<Pair<String, Integer>> resolveDelegate(Object object) {
                return new LogItemHolder();
            }
        };
        whiteLogView.setAdapter(whiteLogAdapter);
        views.add(whiteView);

        // 设置标题
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.tab_title_log_b));
        titles.add(getString(R.string.tab_title_log_w));

        LogPagerAdapter pagerAdapter = new LogPagerAdapter(views, titles);
        // Kept as the side panel as well as being set on the pager.
        this.sidePanel = pagerAdapter;
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public void onEngineFailed(boolean isBlack) {
        // Engine callbacks may arrive off the UI thread, so the dialog is posted to it.
        runOnUiThread(() -> showEngineConnectFailure(isBlack));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.battle_menu, menu);
        // The hawk-eye item is shown only when FeatureFlags.showAds is true.
        menu.findItem(R.id.action_hawk_eye).setVisible(FeatureFlags.showAds);
        return true;
    }

    @Override
    public String getTitleText() {
        Game game = gameState.featureBoard.getGame();
        if (game.isFinished()) {
            GameResult gameResult = game.getGameResult();
            String winner = getString(gameResult.getWinner() == 'B' ? R.string.black : R.string.white);
            // A positive score shows winner and margin, for example 3.5 as "3.5". A score of 0 or
            // less is shown as a win by resignation.
            if (gameResult.getScore() > 0) {
                return getString(
                        R.string.gtp_game_result,
                        winner,
                        new DecimalFormat("#0.#").format(gameResult.getScore())
                );
            } else {
                return getString(R.string.gtp_resign_win, winner);
            }
        } else {
            // Shows the number of the next move, so after 10 moves it reads 11. elapsedTime is in
            // milliseconds and is cut to whole seconds, for example 12345 becomes 12.
            return getString(R.string.move_number, gameState.featureBoard.getCurrentMoveNumber() + 1) + " " +
                    getString(R.string.analysis_time, elapsedTime / 1000);
        }
    }

    @Override
    protected String getSubtitleText() {
        return battleController.getStatusText();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the user has to choose in the dialog.
        showBackDialog();
    }

    @Override
    protected MoveFactory toMove(Point point, boolean isBlack) {
        // An x of -3 marks a resignation and an x of -1 marks a pass. A resign move gets no win
        // ratio and no used time.
        if (point.x == -3) {
            return MoveFactory.createResignMove(isBlack);
        } else {
            MoveFactory move;
            if (point.x == -1) {
                move = MoveFactory.createPassMove(isBlack);
            } else {
                // Points are 0-based with x as the column, while MoveFactory takes a 1-based row
                // and then column. For example, point (3, 15) becomes row 16, column 4.
                move = MoveFactory.createMove(point.y + 1, point.x + 1, new GoStone(isBlack));
            }
            // The win ratio comes from the engine of the side that moved, and is set only if that
            // engine has a response handler.
            GtpEngine movingEngine = isBlack ? gameState.blackEngine : gameState.whiteEngine;
            ResponseHandler responseHandler = movingEngine.getResponseHandler();
            if (responseHandler != null) {
                move.setWinRatio(responseHandler.getWinRatio());
            }
            // 分析用时
            move.setUsedTime(elapsedTime);
            return move;
        }
    }

    @Override
    public void onScore(String result) {
        super.onScore(result);
        // Checked after super.onScore so no dialog is posted to a destroyed page.
        if (isActivityDestroyed()) {
            return;
        }
        Runnable runnable;
        // An empty result means counting failed. A non-empty result that tryParse rejects is shown
        // as unparsable. A parsed result is stored on the game before its dialog is shown.
        if (!TextUtils.isEmpty(result)) {
            GameResult gameResult = GameResult.tryParse(result);
            if (gameResult != null) {
                gameState.featureBoard.getGame().setGameResult(gameResult);
                runOnUiThread(() -> showGameResult(gameResult));
                return;
            }
            runnable = this::showUnparsableResult;
        } else {
            runnable = this::showCountingFailed;
        }
        runOnUiThread(runnable);
    }

    @Override
    public void onEngineReady(boolean isBlack) {
        // The sync below runs once, when the white engine is ready.
        super.onEngineReady(isBlack);

        // 白方引擎就绪后，把已有的棋步同步给两个引擎
        if (!isBlack) {

            // 先把棋谱中的棋步下到两个引擎
            if (gameState.sgf != null && !gameState.sgf.mMoves.isEmpty()) {
                // Every move is played on both engines before any notifyMove call. isActivityDestroyed is
                // checked before each move so the sync can stop partway.
                for (SGFMove sgfMove : gameState.sgf.mMoves) {
                    if (isActivityDestroyed()) {
                        return;
                    }
                    // SGF positions are used in the same 0-based Point form that toMove receives.
                    Point point = new Point(sgfMove.mPosition.x, sgfMove.mPosition.y);
                    gameState.blackEngine.play(point, sgfMove.mIsBlack);
                    gameState.whiteEngine.play(point, sgfMove.mIsBlack);
                }

                // 再通知两个引擎这些棋步
                for (SGFMove sgfMove : gameState.sgf.mMoves) {
                    if (isActivityDestroyed()) {
                        return;
                    }
                    Point point = new Point(sgfMove.mPosition.x, sgfMove.mPosition.y);
                    gameState.blackEngine.notifyMove(point, sgfMove.mIsBlack, true);
                    gameState.whiteEngine.notifyMove(point, sgfMove.mIsBlack, true);
                }
                // The board features are refreshed on the UI thread after both engines have all
                // the moves.
                runOnUiThread(this::refreshMoveFeature);
                // The side that did not play the last SGF move goes next. For moves B, W, B the
                // last move is Black, so this is setBlackFirst(false) and White moves.
                gameState.gtpClient.setBlackFirst(!gameState.sgf.mMoves.get(gameState.sgf.mMoves.size() - 1).mIsBlack);
            } else if (gameState.config.mHandicap != 0) {
                // Handicap stones are used only when the SGF has no moves. Every stone is black,
                // and the 1-based column and row are turned back into a 0-based point, the inverse
                // of toMove.
                for (MoveFactory moveFactory : gameState.goBoard.getHandicapMoves()) {
                    if (isActivityDestroyed()) {
                        return;
                    }
                    Point point = new Point(moveFactory.getColumn() - 1, moveFactory.getRow() - 1);
                    gameState.blackEngine.play(point, true);
                    gameState.whiteEngine.play(point, true);
                }
                for (MoveFactory moveFactory : gameState.goBoard.getHandicapMoves()) {
                    if (isActivityDestroyed()) {
                        return;
                    }
                    Point point = new Point(moveFactory.getColumn() - 1, moveFactory.getRow() - 1);
                    gameState.blackEngine.notifyMove(point, true, true);
                    gameState.whiteEngine.notifyMove(point, true, true);
                }
                runOnUiThread(this::refreshHandicapFeature);
                // After handicap stones, White moves first.
                gameState.gtpClient.setBlackFirst(false);
            }

            // Restarts the timer on white readiness even when there was nothing to replay.
            restartTimer();
        }
    }

    /**
     * Posted to the UI thread from onEngineReady after the handicap stones are sent.
     */
    private void refreshHandicapFeature() {
        gameState.featureBoard.updateFeature();
    }

    private void refreshMoveFeature() {
        gameState.featureBoard.updateFeature();
    }

}
