/*
 * Builds the settings panel for a human-versus-engine game and launches the engine from it.
 * createView fills the playout and time fields from the game config saved under a cache key, or
 * from defaults. launch writes those fields into the engine side's config and creates an
 * AQPlayClient paired with an AnalyseHandler. It registers the client with the launcher and saves
 * the game config under the same key. If the weight cache is not valid yet, it queues downloads of
 * both weight sets and calls launch again afterwards.
 */
package cn.garlavik.aq.core.engine.aq;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.core.engine.AQEngineLauncher;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.weights.PolicyWeightsModule;
import cn.garlavik.aq.module.weights.ValueWeightsModule;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.task.TaskManager;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.gtp.GtpEngine;

/**
 * 人机对弈配置面板
 */
public class PlayPanel implements Engine {

    private BaseActivity activity;
    /**
     * One config object is reused and filled in by launch each time.
     */
    private AQConfig config = new AQConfig();
    private PlusMinusEditText timeEdit;
    private PlusMinusEditText poEdit;
    private TextView poHelpText;
    private TextView advancedButton;
    private LinearLayout advancedLayout;

    public PlayPanel(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public View createView(boolean isBlack) {
        View playPanel = ViewInflater.inflate(activity, R.layout.vw_aq_play);
        timeEdit = playPanel.findViewById(R.id.time_edit);
        poEdit = playPanel.findViewById(R.id.po_edit);
        poHelpText = playPanel.findViewById(R.id.po_help);
        poHelpText.setOnClickListener(this::showPoHelp);
        advancedButton = playPanel.findViewById(R.id.advanced);
        advancedButton.setOnClickListener(this::toggleAdvanced);
        advancedLayout = playPanel.findViewById(R.id.advanced_layout);
        GameConfig gameConfig = (GameConfig) CacheManager.getInstance().get("KEY_AQ_PLAY_CONFIG");
        if (gameConfig != null) {
            // The engine plays the side the human does not, so its config and time come from the
            // opposite colour.
            AQConfig engineConfig = (AQConfig) (gameConfig.mIsHumanBlack ? gameConfig.mWhiteConfig : gameConfig.mBlackConfig);
            if (engineConfig != null) {
                poEdit.setNumber(engineConfig.mPo);
            }
            timeEdit.setNumber(gameConfig.mIsHumanBlack ? gameConfig.mWhiteTime : gameConfig.mBlackTime);
        } else {
            poEdit.setNumber(config.mPo);
        }
        return playPanel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        // The game is set up only once the weight cache is present; otherwise both weight files
        // are downloaded first and launch runs again afterwards.
        if (AQFileHelper.isCacheValid()) {
            config.mPo = poEdit.getNumber();
            if (gameConfig.mIsHumanBlack) {
                config.mIsBlack = false;
                gameConfig.mWhiteTime = timeEdit.getNumber();
                gameConfig.mWhiteConfig = config;
            } else {
                config.mIsBlack = true;
                gameConfig.mBlackTime = timeEdit.getNumber();
                gameConfig.mBlackConfig = config;
            }
            // Komi is always set to 6.5, whatever was configured before.
            gameConfig.mKomi = 6.5f;

            GtpEngine analyser = new AQPlayClient(activity, config);
            analyser.setResponseHandler(new AnalyseHandler());
            // The client is registered under this config, which now sits in the game config as the
            // engine side's config.
            AQEngineLauncher.putClient(config, analyser);

            CacheManager.getInstance().put("KEY_AQ_PLAY_CONFIG", gameConfig);
            return true;
        } else {
            // Clears queued tasks, then runs the policy and value downloads before the retry
            // action.
            TaskManager.getInstance().clear()
                    .submitTask(new PolicyWeightsModule(activity))
                    .submitTask(new ValueWeightsModule(activity))
                    .submitAction(() -> retryConfirm(gameConfig))
                    .dispatch();
        }
        // False means the game was not launched yet; the retry launches it later if the cache is
        // then valid.
        return false;
    }

    private void retryConfirm(GameConfig gameConfig) {
        launch(gameConfig);
    }

    private void showPoHelp(View v) {
        activity.showMessageDialog(R.string.playout, R.string.po_help, R.string.dialog_ok);
    }

    private void toggleAdvanced(View v) {
        advancedLayout.setVisibility(advancedLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
