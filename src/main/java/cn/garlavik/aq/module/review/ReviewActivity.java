/*
 * Hosts a Go game review screen: it reads a game record and settings from the launch intent,
 * drives the board with two human engines, and lets the user try moves only while analysis is on.
 * onCreate builds the shared ReviewState first, then the views, then presenters and helpers that
 * all share that same state object, then the side panel tabs. Board taps go through onBoardTouch,
 * or through the confirm button in button mode, and end in AnalysePanelPresenter.playIntersection
 * once the move is legal. A bound review service resumes the GTP client that onCreate paused, and
 * onDestroy unbinds it.
 */
package cn.garlavik.aq.module.review;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.module.analyse.AnalyseContext;
import cn.garlavik.aq.module.common.AnalysePanelPresenter;
import cn.garlavik.aq.module.common.AppSettings;
import cn.garlavik.aq.module.common.BoardActivity;
import cn.garlavik.aq.module.common.CommonSettingsPresenter;
import cn.garlavik.aq.module.common.FeatureFlags;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.common.HawkEyeTaskHelper;
import cn.garlavik.aq.module.common.GameInfoPresenter;
import cn.garlavik.aq.module.common.LogPagerAdapter;
import cn.garlavik.aq.module.common.SgfSaveController;
import cn.garlavik.aq.module.common.ShareBoardHelper;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.service.ReviewRunningService;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.gtp.HumanEngine;

import java.util.ArrayList;
import java.util.List;

public class ReviewActivity extends BoardActivity implements BoardView.BoardListener {

    private AnalysePanelPresenter tabProvider;
    private ReviewPresenter infoProvider;
    private SgfSaveController saveHandler;

    /**
     * Binding is asynchronous, so the GTP client paused at the end of onCreate is resumed only
     * once this callback fires; a disconnect leaves the client as it is.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            gameState.gtpClient.resume();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Both extras are put as Serializable, and the key strings must match the ones onCreate reads
     * back.
     */
    public static void startReview(Context context, SGF sgf, GameConfig gameConfig) {
        Intent intent = new Intent(context, ReviewActivity.class);
        intent.putExtra("KEY_SGF", sgf);
        intent.putExtra("KEY_CONFIG", gameConfig);
        context.startActivity(intent);
    }

    /**
     * Dialog button handler: it opens the save dialog and leaves the review open.
     */
    private void onSaveSgfChosen(DialogInterface dialog, int which) {
        saveHandler.showSaveDialog();
    }

    private void exitReview(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        // gameState must exist before setGameConfig and initViews, because both write into its
        // fields.
        gameState = new ReviewState();
        gameState.sgf = (SGF) getIntent().getSerializableExtra("KEY_SGF");
        GameConfig config = (GameConfig) getIntent().getSerializableExtra("KEY_CONFIG");
        setGameConfig(config);
        setEngines(new HumanEngine(), new HumanEngine());
        // The client is told not to end the game on two passes in a row, so reviewing can go on
        // past consecutive passes.
        gameState.gtpClient.setEndOnDoublePass(false);

        initViews();

        // These presenters and helpers take the views set up by initViews and all share one state
        // object, so this block must run after initViews.
        tabProvider = new AnalysePanelPresenter(this, (ReviewState) gameState);
        infoProvider = new ReviewPresenter(this, (ReviewState) gameState);
        new HawkEyeTaskHelper(this, gameState);
        saveHandler = new SgfSaveController(this, gameState);
        new ShareBoardHelper(this, gameState);
        new GameInfoPresenter(this, gameState);
        new CommonSettingsPresenter(this, gameState);

        // onBoardReady asks tabProvider for its tab views, so it must run after tabProvider is
        // created.
        onBoardReady();
        pauseEngine();

        // 启动复盘服务
        Intent serviceIntent = new Intent(this, ReviewRunningService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 下棋
     */
    private void onConfirmMove(View v) {
        // Moves can only be played while analysis is on; otherwise the button does nothing.
        if (!gameState.analysing) {
            return;
        }
        Intersection intersection = gameState.boardView.getHighlightIntersection();
        if (intersection != null) {
            // The board index is x + y * 19, so intersection (3, 2) maps to 41; the side to move
            // is passed as 1 for black and -1 for white.
            if (gameState.featureBoard.isLegal(intersection.x + intersection.y * 19, gameState.blackToMove ? (byte) 1 : (byte) -1)) {
                tabProvider.playIntersection(intersection);
            }
        }
    }

    /**
     * Returns true to consume the event, and false when analysis is off so the view handles it.
     * Every path that falls out of the switch moves the highlight to the touched point.
     */
    private boolean onBoardTouch(View v, MotionEvent event) {
        if (!gameState.analysing) {
            return false;
        }
        Intersection intersection = gameState.boardView.findIntersection(event.getX(), event.getY());
        if (intersection != null) {
            int action = event.getAction();
            switch (AppSettings.getMoveWay()) {
                // Tap-twice mode: a down on a new point only highlights it, and a down on the
                // already highlighted point plays it. A move drags the highlight only when one
                // already exists, and an up does nothing.
                case 0: // 再次点击高亮点落子
                    if (action != MotionEvent.ACTION_DOWN) {
                        if (action != MotionEvent.ACTION_MOVE || gameState.boardView.getHighlightIntersection() == null) {
                            return true;
                        }
                        break;
                    }
                    Intersection pre = gameState.boardView.getHighlightIntersection();
                    if (intersection.equals(pre)) {
                        if (gameState.featureBoard.isLegal(pre.x + pre.y * 19, gameState.blackToMove ? (byte) 1 : (byte) -1)) {
                            tabProvider.playIntersection(pre);
                        }
                        // After a move is played here the event is not consumed, and the highlight
                        // is not moved.
                        return false;
                    }
                    break;
                case 1: // 抬起时落子
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            break;
                        // Release mode: down and move just track the highlight, and up plays the
                        // point under the finger if it is legal. Other actions, such as cancel,
                        // are ignored.
                        case MotionEvent.ACTION_UP:
                            if (gameState.featureBoard.isLegal(intersection.x + intersection.y * 19, gameState.blackToMove ? (byte) 1 : (byte) -1)) {
                                tabProvider.playIntersection(intersection);
                            }
                            return true;
                        default:
                            return true;
                    }
                    break;
                case 2: // 按钮确认落子
                    // Button mode: touches only place the highlight, and onConfirmMove plays it.
                    if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
                        return true;
                    }
                    break;
                default:
                    return true;
            }
            gameState.boardView.setHighlightIntersection(intersection);
        }
        return true;
    }

    /**
     * The OK button closes the review. The save button opens the save dialog and keeps the
     * activity open. Cancel just dismisses the dialog.
     */
    private void showBackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(R.string.dialog_back_message);
        builder.setPositiveButton(R.string.dialog_ok, this::exitReview);
        builder.setNegativeButton(R.string.menu_save_sgf, this::onSaveSgfChosen);
        builder.setNeutralButton(R.string.dialog_cancel, null);
        builder.show();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        super.initViews();
        gameState.confirmButton = findViewById(R.id.ok);
        gameState.confirmButton.setOnClickListener(this::onConfirmMove);
        gameState.boardView.setOnTouchListener(this::onBoardTouch);
        gameState.boardView.addBoardListener(this);
    }

    /**
     * The timer is restarted only when the white side reports ready.
     */
    @Override
    public void onEngineReady(boolean isBlack) {
        super.onEngineReady(isBlack);
        if (!isBlack) {
            restartTimer();
        }
    }

    @Override
    protected void onBoardReady() {
        List<View> viewList = new ArrayList<>();

        // The comment tab goes at index 0, followed by the analysis tabs; the title list is built
        // in the same order, so view i pairs with title i.
        View commentView = ViewInflater.inflate(this, R.layout.vw_scroll_text);
        ((ReviewState) gameState).scrollText = commentView.findViewById(R.id.text);
        viewList.add(commentView);

        viewList.addAll(tabProvider.createTabViews());

        List<String> titleList = new ArrayList<>();
        titleList.add(getString(R.string.tab_title_comment));
        titleList.addAll(tabProvider.getTabTitles());

        sidePanel = new LogPagerAdapter(viewList, titleList);
        pager.setAdapter(sidePanel);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.review_menu, menu);
        // The hawk-eye item is shown only when the showAds flag is set.
        menu.findItem(R.id.action_hawk_eye).setVisible(FeatureFlags.showAds);
        return true;
    }

    @Override
    public String getTitleText() {
        // Both a missing engine and an engine that is not yet ready show the loading text.
        if (((AnalyseContext) gameState).engine == null) {
            return getString(R.string.engine_loading);
        }

        if (!((AnalyseContext) gameState).engine.isReady()) {
            return getString(R.string.engine_loading);
        }

        StringBuilder builder = new StringBuilder();
        // The move number is shown one-based, so a current move number of 0 reads as move 1.
        // elapsedTime is in milliseconds and is cut to whole seconds, so 12500 shows as 12.
        builder.append(getString(R.string.move_number, gameState.featureBoard.getCurrentMoveNumber() + 1));
        builder.append(" ");
        builder.append(((AnalyseContext) gameState).engine.isAnalysing()
                ? getString(R.string.analysis_time, elapsedTime / 1000L)
                : getString(R.string.analysis_end));
        return builder.toString();
    }

    @Override
    protected String getSubtitleText() {
        // The subtitle stays empty until the engine exists and is ready.
        if (((AnalyseContext) gameState).engine == null) {
            return "";
        }

        if (!((AnalyseContext) gameState).engine.isReady()) {
            return "";
        }

        return infoProvider.getStatusText();
    }

    @Override
    public void updateConfirmButton() {
        // The confirm button is shown only in button mode (move way 2) while analysing.
        if (AppSettings.getMoveWay() == 2 && gameState.analysing) {
            gameState.confirmButton.setVisibility(View.VISIBLE);
        } else {
            gameState.confirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * The empty body means the base class's action bar update does nothing on this screen.
     */
    @Override
    public void updateActionBar() {
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it always goes through the exit dialog.
        showBackDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws if the connection is not bound, so the error is caught and only
        // logged.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing the listener keeps the board view from calling back into this finished
        // activity.
        if (gameState.boardView != null) {
            gameState.boardView.removeBoardListener(this);
        }
    }
}
