/*
 * Runs the analysis screen: a board where the user plays moves for both colours, with an analyser
 * engine whose state is shown in the toolbar. It is started through start() with an SGF record and
 * a game config passed as intent extras. It builds an AnalyseContext as the shared game state and
 * hands it to presenters and helpers that each attach their own behaviour to the screen. Board
 * touches and the confirm button become moves through AnalysePanelPresenter, according to the
 * user's chosen input method. A bound AnalyseRunningService resumes the GTP client once connected,
 * and the back key asks before leaving.
 */
package cn.garlavik.aq.module.analyse;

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
import cn.garlavik.aq.module.common.AnalysePanelPresenter;
import cn.garlavik.aq.module.common.AppSettings;
import cn.garlavik.aq.module.common.BoardActivity;
import cn.garlavik.aq.module.common.CommonSettingsPresenter;
import cn.garlavik.aq.module.common.FeatureFlags;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.common.GameInfoPresenter;
import cn.garlavik.aq.module.common.HawkEyeTaskHelper;
import cn.garlavik.aq.module.common.LogPagerAdapter;
import cn.garlavik.aq.module.common.SgfSaveController;
import cn.garlavik.aq.module.common.ShareBoardHelper;
import cn.garlavik.aq.resource.R;
import cn.garlavik.aq.service.AnalyseRunningService;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.DraggableRelativeLayout;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.gtp.HumanEngine;

import java.util.ArrayList;

/**
 * 研究模式
 */
public class AnalyseActivity extends BoardActivity {

    /**
     * Plays moves on the board and supplies the side panel tabs; it must exist before
     * onBoardReady() runs.
     */
    private AnalysePanelPresenter boardController;

    /**
     * Supplies the subtitle text once the engine is ready.
     */
    private ToolbarSegment analysisSummary;

    private SgfSaveController sgfSaveController;

    /**
     * Both objects are put as Serializable extras and read back under the same keys in onCreate.
     */
    public static void start(Context context, SGF sgf, GameConfig config) {
        Intent intent = new Intent(context, AnalyseActivity.class);
        intent.putExtra("KEY_SGF", sgf);
        intent.putExtra("KEY_CONFIG", config);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_analyse);

        // The state object is created before anything else uses gameState. It is an AnalyseContext
        // so that the casts elsewhere in this class hold.
        gameState = new AnalyseContext();
        gameState.sgf = (SGF) getIntent().getSerializableExtra("KEY_SGF");

        GameConfig config = (GameConfig) getIntent().getSerializableExtra("KEY_CONFIG");
        setGameConfig(config);

        // Both sides are human engines, so no engine picks moves by itself; every move comes from
        // the user.
        setEngines(new HumanEngine(), new HumanEngine());

        // Two passes in a row must not end the game here, so play can go on after them.
        gameState.gtpClient.setEndOnDoublePass(false);

        initViews();

        // Created after initViews() and before onBoardReady(), which reads its tab views and
        // titles.
        boardController = new AnalysePanelPresenter(this, (AnalyseContext) gameState);

        analysisSummary = new ToolbarSegment(this, (AnalyseContext) gameState);

        new HawkEyeTaskHelper(this, gameState);

        sgfSaveController = new SgfSaveController(this, gameState);

        new ShareBoardHelper(this, gameState);

        new GameInfoPresenter(this, gameState);

        new CommonSettingsPresenter(this, gameState);

        onBoardReady();

        // The engine stays paused until the service below connects, where the GTP client is
        // resumed.
        pauseEngine();

        bindService(new Intent(this, AnalyseRunningService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.analyse_menu, menu);
        // The hawk-eye item is shown only when the showAds feature flag is on.
        menu.findItem(R.id.action_hawk_eye).setVisible(FeatureFlags.showAds);
        return true;
    }

    /**
     * Binding with BIND_AUTO_CREATE keeps AnalyseRunningService alive while the screen exists.
     * Connecting resumes the paused GTP client, and disconnecting does nothing.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws if the connection was never registered, so any failure is only
        // printed and destruction continues.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTitleText() {
        // Both a null engine and a not-ready engine show the loading text, so the title never
        // queries the analyser before it can answer.
        if (((AnalyseContext) gameState).engine == null) {
            return getString(R.string.engine_loading);
        }
        if (!((AnalyseContext) gameState).engine.isReady()) {
            return getString(R.string.engine_loading);
        }
        StringBuilder sb = new StringBuilder();
        // The move number is shown 1-based: a current move number of 0 appears as 1.
        sb.append(getString(R.string.move_number, gameState.featureBoard.getCurrentMoveNumber() + 1));
        sb.append(" ");
        // elapsedTime is in milliseconds and is divided down to whole seconds, so 12500 shows as
        // 12. Once analysis stops, the end text replaces the time.
        String time = ((AnalyseContext) gameState).engine.isAnalysing() ? getString(R.string.analysis_time, elapsedTime / 1000L) : getString(R.string.analysis_end);
        sb.append(time);
        return sb.toString();
    }

    @Override
    protected String getSubtitleText() {
        if (((AnalyseContext) gameState).engine == null) {
            return "";
        }
        if (!((AnalyseContext) gameState).engine.isReady()) {
            return "";
        }
        return analysisSummary.getInfoText();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initViews() {
        super.initViews();

        gameState.confirmButton = (DraggableRelativeLayout) findViewById(R.id.ok);
        // The confirm button is made visible only for move way 2, where it is the only way to
        // play. For other ways its visibility stays as the layout sets it.
        if (AppSettings.getMoveWay() == 2) {
            gameState.confirmButton.setVisibility(View.VISIBLE);
        }

        gameState.confirmButton.setOnClickListener(this::onConfirmMove);
        gameState.boardView.setOnTouchListener(this::onBoardTouch);
    }

    private boolean onBoardTouch(View view, MotionEvent event) {
        // Touches outside any intersection change nothing and are consumed.
        Intersection intersection = gameState.boardView.findIntersection(event.getX(), event.getY());
        if (intersection != null) {
            switch (AppSettings.getMoveWay()) {
                case 0: {
                    // 再次按下已高亮的交叉点时落子
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        Intersection lastIntersection = gameState.boardView.getHighlightIntersection();
                        if (intersection.equals(lastIntersection)) {
                            // The board index is x + y * 19, and the colour is 1 for black and -1
                            // for white; for example, x 3 and y 2 give index 41.
                            if (gameState.featureBoard.isLegal(lastIntersection.x + lastIntersection.y * 19, gameState.blackToMove ? (byte) 1 : (byte) -1)) {
                                boardController.playIntersection(lastIntersection);
                            }
                            // Returning false after the second press leaves the event unconsumed.
                            return false;
                        }
                    } else if (action != MotionEvent.ACTION_MOVE || gameState.boardView.getHighlightIntersection() == null) {
                        // A move keeps tracking only when a highlight already exists. Up, cancel
                        // and other actions return without changing it, while a down on a new
                        // point falls through below and highlights it.
                        return true;
                    }
                    break;
                }
                case 1:
                    // 抬起手指时落子
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            break;
                        // Down and move only shift the highlight. Lifting the finger plays at the
                        // point under it, if legal, and returns without highlighting it.
                        case MotionEvent.ACTION_UP:
                            if (gameState.featureBoard.isLegal(intersection.x + intersection.y * 19, gameState.blackToMove ? (byte) 1 : (byte) -1)) {
                                boardController.playIntersection(intersection);
                            }
                            return true;
                        default:
                            return true;
                    }
                    break;
                case 2: {
                    // 只高亮，由确认按钮落子
                    int action = event.getAction();
                    // Only down and move update the highlight; the move itself is played later by
                    // onConfirmMove.
                    if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
                        return true;
                    }
                    break;
                }
                default:
                    return true;
            }
            // Reached only by the cases that break out of the switch.
            gameState.boardView.setHighlightIntersection(intersection);
        }
        return true;
    }

    private void onConfirmMove(View view) {
        Intersection intersection = gameState.boardView.getHighlightIntersection();
        if (intersection != null) {
            // Uses the same legality check as touch input, so an illegal highlighted point is
            // ignored.
            if (gameState.featureBoard.isLegal(intersection.x + intersection.y * 19, gameState.blackToMove ? (byte) 1 : (byte) -1)) {
                boardController.playIntersection(intersection);
            }
        }
    }

    @Override
    protected void onBoardReady() {
        // 加载 view pager
        sidePanel = new LogPagerAdapter(new ArrayList<>(boardController.createTabViews()), new ArrayList<>(boardController.getTabTitles()));
        // The tab views and titles are copied into new ArrayLists before being handed to the
        // adapter.
        pager.setAdapter(sidePanel);
    }

    @Override
    public void onEngineReady(boolean isBlack) {
        // Called once per side; only the white call restarts the timer, so a ready black engine
        // leaves the clock running.
        super.onEngineReady(isBlack);
        if (!isBlack) {
            // The timer restarts once the second (white) engine is ready.
            restartTimer();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; the dialog below decides.
        showBackDialog();
    }

    private void showBackDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(AppInfo.getAppName());
        dialog.setMessage(R.string.dialog_back_message);
        // OK finishes the activity, the save button opens the SGF save dialog without leaving, and
        // cancel just closes the dialog.
        dialog.setPositiveButton(R.string.dialog_ok, this::onExitConfirmed);
        dialog.setNegativeButton(R.string.menu_save_sgf, this::onSaveSgfChosen);
        dialog.setNeutralButton(R.string.dialog_cancel, null);
        dialog.show();
    }

    private void onExitConfirmed(DialogInterface dialog, int id) {
        finish();
    }

    private void onSaveSgfChosen(DialogInterface dialog, int id) {
        sgfSaveController.showSaveDialog();
    }
}
