/*
 * Builds the settings view for an AQ engine playing one colour and, on launch, turns those
 * settings into a running play client. createView inflates the layout, wires the help and advanced
 * toggles, and pre-fills playouts and time from the game config cached for that colour. launch
 * writes the chosen values into the colour's slot of the GameConfig, registers an AQPlayClient and
 * caches the config. When the weight files are not ready, launch instead queues their download and
 * retries afterwards.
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
 * Setup panel for playing against the AQ engine as one colour; the view from createView must exist
 * before launch reads its fields.
 */
public class BattleEngineSetup implements Engine {

    private BaseActivity activity;

    /**
     * One instance per setup object; every launch mutates and registers this same AQConfig.
     */
    private AQConfig aqConfig = new AQConfig();

    private PlusMinusEditText poEdit;
    private TextView poHelpText;
    private PlusMinusEditText timeEdit;

    private TextView advancedButton;
    private LinearLayout advancedLayout;

    private boolean isBlack;

    public BattleEngineSetup(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Anything other than VISIBLE, including INVISIBLE, counts as hidden and becomes VISIBLE.
     */
    private void toggleAdvanced(View view) {
        if (advancedLayout.getVisibility() == View.VISIBLE) {
            advancedLayout.setVisibility(View.GONE);
        } else {
            advancedLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showPoHelp(View view) {
        activity.showMessageDialog(
                R.string.playout,
                R.string.po_help,
                R.string.dialog_ok);
    }

    /**
     * Runs as the final action of the download chain, and its boolean result is dropped.
     */
    private void launchAfterDownload(GameConfig gameConfig) {
        launch(gameConfig);
    }

    @Override
    public View createView(boolean isBlack) {
        // Kept because launch later uses it to choose the black or white slot and the cache
        // key suffix.
        this.isBlack = isBlack;
        View view = ViewInflater.inflate(activity, R.layout.vw_aq_battle);

        timeEdit = view.findViewById(R.id.time_edit);
        poEdit = view.findViewById(R.id.po_edit);
        poHelpText = view.findViewById(R.id.po_help);
        poHelpText.setOnClickListener(v -> showPoHelp(v));

        advancedButton = view.findViewById(R.id.advanced);
        advancedButton.setOnClickListener(v -> toggleAdvanced(v));
        advancedLayout = view.findViewById(R.id.advanced_layout);

        // 读取缓存
        GameConfig cachedGameConfig = (GameConfig) CacheManager.getInstance().get("KEY_AQ_BATTLE_CONFIG" + (isBlack ? 0 : 1));
        if (cachedGameConfig != null) {
            // Only the playout count comes from the colour's AQConfig; time is read from the
            // GameConfig even when that AQConfig is null.
            AQConfig cachedAqConfig = (AQConfig) (isBlack ? cachedGameConfig.mBlackConfig : cachedGameConfig.mWhiteConfig);
            if (cachedAqConfig != null) {
                poEdit.setNumber(cachedAqConfig.mPo);
            }
            // 计时器模式
            timeEdit.setNumber(isBlack ? cachedGameConfig.mBlackTime : cachedGameConfig.mWhiteTime);
        } else {
            // With no cache, playouts default to the AQConfig field and the time field is left as
            // inflated.
            poEdit.setNumber(aqConfig.mPo);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        // Reads poEdit and timeEdit, so createView must have run first. Komi is fixed at 6.5
        // regardless of what the caller set.
        if (AQFileHelper.isCacheValid()) {
            aqConfig.mPo = poEdit.getNumber();
            aqConfig.mIsBlack = isBlack;
            if (isBlack) {
                gameConfig.mBlackTime = timeEdit.getNumber();
                gameConfig.mBlackConfig = aqConfig;
            } else {
                gameConfig.mWhiteTime = timeEdit.getNumber();
                gameConfig.mWhiteConfig = aqConfig;
            }
            gameConfig.mKomi = 6.5f;
            GtpEngine client = new AQPlayClient(activity, aqConfig);
            client.setResponseHandler(new AnalyseHandler());
            AQEngineLauncher.putClient(aqConfig, client);

            // The whole GameConfig, including the other colour's slot, is cached under this
            // colour's key for the next createView.
            CacheManager.getInstance().put("KEY_AQ_BATTLE_CONFIG" + (isBlack ? 0 : 1), gameConfig);
            return true;
        } else {
            // The queue is cleared so only this download chain runs; the action runs after both
            // weight tasks, then launch checks the cache again.
            TaskManager
                    .getInstance()
                    .clear()
                    .submitTask(new PolicyWeightsModule(activity))
                    .submitTask(new ValueWeightsModule(activity))
                    .submitAction(() -> launchAfterDownload(gameConfig))
                    .dispatch();
            return false;
        }
    }
}
