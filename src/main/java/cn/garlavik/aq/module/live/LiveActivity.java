/*
 * Shows a live game whose SGF is polled by URL and lets the user try moves on it. Both engines are
 * HumanEngine, so moves come either from new SGF content, applied in onSgfLoaded, or from board
 * touches, which count only while analysing. onCreate builds the shared gameState and its
 * presenters, pauses the engine and binds LiveRunningService, whose connection resumes the GTP
 * client. onDestroy undoes the binding and the poller registration. Back is always answered with
 * an exit dialog that can also save the SGF.
 */
package cn.garlavik.aq.module.live;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.module.analyse.AnalyseContext;
import cn.garlavik.aq.module.common.AnalysePanelPresenter;
import cn.garlavik.aq.module.common.AppSettings;
import cn.garlavik.aq.module.common.BoardActivity;
import cn.garlavik.aq.module.common.HawkEyeTaskHelper;
import cn.garlavik.aq.module.common.CommonSettingsPresenter;
import cn.garlavik.aq.module.common.FeatureFlags;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.common.GameInfoPresenter;
import cn.garlavik.aq.module.common.LogPagerAdapter;
import cn.garlavik.aq.module.common.SgfSaveController;
import cn.garlavik.aq.module.common.ShareBoardHelper;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.service.LiveRunningService;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.gtp.HumanEngine;

import java.util.ArrayList;
import java.util.List;

public class LiveActivity extends BoardActivity implements SgfCallback,
        BoardView.BoardListener {

    /**
     * All three are created in onCreate after initViews. The poller listener is added only after
     * them, so onSgfLoaded never finds them unset.
     */
    private SgfSaveController sgfSaver;

    private LiveBoardPresenter analysisController;

    private AnalysePanelPresenter boardHelper;

    @Override
    public void updateConfirmButton() {
        // The confirm button is only shown in drag mode while running
        gameState.confirmButton.setVisibility(
                AppSettings.getMoveWay() == 2 && gameState.analysing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateActionBar() {

    }

    /**
     * Both extras must be Serializable. onCreate reads them back under the same keys, and the
     * SGF's mUrl decides whether live polling starts.
     */
    public static void start(Context context, SGF sgf, GameConfig config) {
        Intent intent = new Intent(context, LiveActivity.class);
        intent.putExtra("KEY_SGF", sgf);
        intent.putExtra("KEY_CONFIG", config);
        context.startActivity(intent);
    }

    /**
     * New moves are applied only while not analysing and while the board sits on the last move of
     * the current SGF. For example, with 120 moves shown at move 120 and a polled SGF of 123
     * moves, the moves at indexes 120 to 122 are played and the new SGF replaces the old one. If
     * the user has stepped back, nothing happens and gameState.sgf stays old, so a later poll
     * still delivers the whole increment.
     */
    @Override
    public void onSgfLoaded(SGF sgf) {
        int currentSgfNumber = gameState.featureBoard.getCurrentMoveNumber();
        int currentMoves = gameState.sgf.mMoves.size();
        if (!gameState.analysing && currentSgfNumber == currentMoves) {
            // 处理增量的手数
            int refreshMoves = sgf.mMoves.size();
            if (currentMoves < refreshMoves) {
                for (int i = currentMoves; i < refreshMoves; i++) {
                    // Stops part-way if the activity is gone, and gameState.sgf is then left at
                    // the old SGF.
                    if (isActivityDestroyed()) {
                        return;
                    }
                    SGFMove move = sgf.mMoves.get(i);
                    boardHelper.playSgfMove(move);
                }
                gameState.sgf = sgf;
                // runOnUiThread runs the redraw on the main thread, right away if already there.
                runOnUiThread(LiveActivity.this::refreshBoard);
            }
        }
    }

    @Override
    public void onEngineReady(boolean isBlack) {
        super.onEngineReady(isBlack);

        if (!isBlack) {
            // Restarts the timer once the second engine is ready.
            restartTimer();
        }
    }

    /**
     * onCreate pauses the engine before binding, so the GTP client resumes only once the service
     * has connected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            gameState.gtpClient.resume();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Inits all the views of the activity.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        super.initViews();

        gameState.confirmButton = findViewById(R.id.ok);
        gameState.confirmButton.setOnClickListener(this::onConfirmMove);

        // Touches reach onBoardTouch first. The board listener is removed again in onDestroy.
        gameState.boardView.setOnTouchListener((view, motionEvent) -> onBoardTouch(view, motionEvent));
        gameState.boardView.addBoardListener(this);
    }

    /**
     * Used in the drag move way: it plays the highlighted point if that point is legal for the
     * side to move, 1 for black and -1 for white. The index is x + y * 19, so point (3, 15) gives
     * 288.
     */
    private void onConfirmMove(View view) {
        if (!gameState.analysing) {
            return;
        }
        final Intersection highlightIntersection = gameState.boardView.getHighlightIntersection();
        if (highlightIntersection != null) {
            final int positionIndex = highlightIntersection.x + highlightIntersection.y * 19;
            if (gameState.featureBoard.isLegal(positionIndex, gameState.blackToMove ? (byte) 1 : (byte) -1)) {
                boardHelper.playIntersection(highlightIntersection);
            }
        }
    }

    /**
     * Returns false when not analysing, leaving the touch to the board; otherwise the event is
     * consumed. Move way 0 needs a second press on the highlighted point, way 1 plays where the
     * finger lifts, and way 2 only moves the highlight for the confirm button.
     */
    private boolean onBoardTouch(View view, MotionEvent motionEvent) {
        if (!gameState.analysing) {
            return false;
        }
        final Intersection intersection = gameState.boardView.findIntersection(motionEvent.getX(), motionEvent.getY());
        if (intersection != null) {
            switch (AppSettings.getMoveWay()) {
                case 0: // double tap
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            final Intersection highlightIntersection = gameState.boardView.getHighlightIntersection();
                            // A press on the point already highlighted plays it if legal and
                            // returns false. A press elsewhere moves the highlight.
                            if (intersection.equals(highlightIntersection)) {
                                final int positionIndex = highlightIntersection.x + highlightIntersection.y * 19;
                                if (gameState.featureBoard.isLegal(positionIndex, gameState.blackToMove ? (byte) 1 : (byte) -1)) {
                                    boardHelper.playIntersection(highlightIntersection);
                                }
                                return false;
                            }
                            gameState.boardView.setHighlightIntersection(intersection);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Dragging moves the highlight only once a press has highlighted a
                            // point.
                            if (gameState.boardView.getHighlightIntersection() != null) {
                                gameState.boardView.setHighlightIntersection(intersection);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1: // single tap
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            gameState.boardView.setHighlightIntersection(intersection);
                            break;
                        case MotionEvent.ACTION_UP:
                            if (gameState.featureBoard.isLegal(intersection.x + intersection.y * 19,
                                    gameState.blackToMove ? (byte) 1 : (byte) -1)) {
                                boardHelper.playIntersection(intersection);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2: // drag, then confirm with the button
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            gameState.boardView.setHighlightIntersection(intersection);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Shows the dialog asking for confirmation before leaving the live board.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(R.string.dialog_back_message);
        builder.setPositiveButton(R.string.dialog_ok, (dialogInterface, i) -> onExitConfirmed(dialogInterface, i));
        // Save opens the save dialog without finishing. Only the positive button leaves, and the
        // neutral one just closes the dialog.
        builder.setNegativeButton(R.string.menu_save_sgf, (dialogInterface, i) -> onSaveSgfChosen(dialogInterface, i));
        builder.setNeutralButton(R.string.dialog_cancel, null);
        builder.show();
    }

    private void onSaveSgfChosen(DialogInterface dialogInterface, int i) {
        sgfSaver.showSaveDialog();
    }

    private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void refreshBoard() {
        analysisController.updateProgress();
        analysisController.showBranches();
        startClock();
        analysisController.showMarkup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_live);
        // gameState is replaced before any step below reads it, and the later casts to
        // LiveAnalyseView rely on this type.
        gameState = new LiveAnalyseView();
        // 获得SGF对象
        gameState.sgf = (SGF) getIntent().getSerializableExtra("KEY_SGF");
        // 引擎配置
        setGameConfig((GameConfig) getIntent().getSerializableExtra("KEY_CONFIG"));
        // 初始化引擎
        setEngines(new HumanEngine(), new HumanEngine());
        gameState.gtpClient.setEndOnDoublePass(false);
        // 初始化视图
        initViews();
        // onBoardReady below reads boardHelper's tab views and titles, so boardHelper must exist
        // before it runs.
        boardHelper = new AnalysePanelPresenter(this, (LiveAnalyseView) gameState);
        analysisController = new LiveBoardPresenter(this, (LiveAnalyseView) gameState);
        new HawkEyeTaskHelper(this, gameState);
        // 存储SGF文件
        sgfSaver = new SgfSaveController(this, gameState);
        new ShareBoardHelper(this, gameState);
        new GameInfoPresenter(this, gameState);
        new CommonSettingsPresenter(this, gameState);
        onBoardReady();
        // The engine stays paused until the service connection resumes the GTP client.
        pauseEngine();
        // 绑定直播棋盘运行服务
        bindService(new Intent(this, LiveRunningService.class), serviceConnection, BIND_AUTO_CREATE);
        // 监听SGF
        String url = gameState.sgf.mUrl;
        // Only an SGF with a URL is followed; without one the board never updates by itself.
        if (!TextUtils.isEmpty(url)) {
            LiveSgfPoller.getInstance().addListener(url, this);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.live_menu, menu);
        // The hawk-eye item shows only when FeatureFlags.showAds is set.
        menu.findItem(R.id.action_hawk_eye).setVisible(FeatureFlags.showAds);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException for a connection that is not bound. That
        // is printed and ignored, so the cleanup below still runs.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (gameState.boardView != null) {
            gameState.boardView.removeBoardListener(this);
        }
        String url = gameState.sgf.mUrl;
        // Drops both the crawler and this listener for the URL registered in onCreate.
        if (!TextUtils.isEmpty(url)) {
            LiveSgfPoller.getInstance().removeCrawler(url);
            LiveSgfPoller.getInstance().removeListener(url);
        }
    }

    /**
     * Handles back navigation requests by asking for confirmation first.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onBoardReady() {
        // Views and titles are built in the same order, the comment tab first and then
        // boardHelper's tabs, so index i of each list describes one page.
        List<View> views = new ArrayList<>();
        View v = ViewInflater.inflate(this, R.layout.vw_scroll_text);
        ((LiveAnalyseView) gameState).commentView = v.findViewById(R.id.text);
        views.add(v);
        views.addAll(boardHelper.createTabViews());

        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.tab_title_comment));
        titles.addAll(boardHelper.getTabTitles());

        sidePanel = new LogPagerAdapter(views, titles);
        pager.setAdapter(sidePanel);
    }

    @Override
    public String getTitleText() {
        // Shows the loading text until the engine exists and is ready. Then the title shows the
        // current move number plus one and, while analysing, elapsedTime divided by 1000, so 65400
        // gives 65.
        if (((AnalyseContext) gameState).engine == null) {
            return getString(R.string.engine_loading);
        } else if (!((AnalyseContext) gameState).engine.isReady()) {
            return getString(R.string.engine_loading);
        }
        return getString(R.string.move_number, gameState.featureBoard.getCurrentMoveNumber() + 1) + " " +
                (((AnalyseContext) gameState).engine.isAnalysing() ? getString(R.string.analysis_time, elapsedTime / 1000L) : getString(R.string.analysis_end));
    }

    @Override
    protected String getSubtitleText() {
        // Empty until the engine exists and is ready; after that the status text comes from
        // analysisController.
        if (((AnalyseContext) gameState).engine == null) {
            return "";
        } else if (!((AnalyseContext) gameState).engine.isReady()) {
            return "";
        }
        return analysisController.getStatusText();
    }
}
