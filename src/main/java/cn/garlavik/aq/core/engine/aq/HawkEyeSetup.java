/*
 * Provides the setup view and launch step for AQ-based game review. The view only exposes an
 * analysis time per move, pre-filled from the last config cached under a single key, so colour
 * plays no part. launch stores that time and the unmodified AQConfig in the HawkEyeConfig,
 * registers an AQReviewHandler and caches the config. When weights are missing, launch downloads
 * them and retries.
 */
package cn.garlavik.aq.core.engine.aq;

import android.app.Activity;
import android.view.View;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.hawkeye.HawkEyeConfig;
import cn.garlavik.aq.module.weights.PolicyWeightsModule;
import cn.garlavik.aq.module.weights.ValueWeightsModule;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.task.TaskManager;
import cn.garlavik.lib.base.util.ViewInflater;

public class HawkEyeSetup implements Engine {

    /**
     * Must be a BaseActivity at launch, because it is cast to one for the review handler and the
     * weight modules.
     */
    private Activity activity;

    private AQConfig aqConfig = new AQConfig();

    private PlusMinusEditText timeEdit;

    public HawkEyeSetup(Activity activity) {
        this.activity = activity;
    }

    private void launchAfterDownload(GameConfig gameConfig) {
        launch(gameConfig);
    }

    @Override
    public View createView(boolean isBlack) {
        View view = ViewInflater.inflate(activity, R.layout.vw_aq_hawk_eye);

        timeEdit = view.findViewById(R.id.time_edit);

        // 读取缓存
        GameConfig cachedGameConfig = (GameConfig) CacheManager.getInstance().get("KEY_AQ_HAWK_EYE_CONFIG");
        if (cachedGameConfig != null) {
            // The cached object under this key is always a HawkEyeConfig, since launch stores
            // the same object it casts.
            HawkEyeConfig hawkEyeConfig = (HawkEyeConfig) cachedGameConfig;
            timeEdit.setNumber(hawkEyeConfig.mAnalyseTimePerMove);
        }
        return view;
    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        // As in battle setup, missing weights are fetched first and launch is run again once
        // they are ready.
        if (AQFileHelper.isCacheValid()) {
            // The GameConfig passed in must be a HawkEyeConfig, or the cast below throws
            // ClassCastException. Komi is fixed at 6.5.
            gameConfig.mAnalyseConfig = aqConfig;
            ((HawkEyeConfig) gameConfig).mAnalyseTimePerMove = timeEdit.getNumber();
            gameConfig.mKomi = 6.5f;
            AQReviewHandler client = new AQReviewHandler((BaseActivity) activity, aqConfig);
            AQEngineStarter.putEngine(aqConfig, client);

            // Cached under one key regardless of colour, so the next createView restores this
            // time.
            CacheManager.getInstance().put("KEY_AQ_HAWK_EYE_CONFIG", gameConfig);
            return true;
        } else {
            TaskManager
                    .getInstance()
                    .clear()
                    .submitTask(new PolicyWeightsModule((BaseActivity) activity))
                    .submitTask(new ValueWeightsModule((BaseActivity) activity))
                    .submitAction(() -> launchAfterDownload(gameConfig))
                    .dispatch();
            return false;
        }
    }
}
