/*
 * Launches the AQ analysis engine for a game once its weights are ready. With a valid cache it
 * sets the analysis config and komi on the game config, registers a new AQReviewHandler under its
 * AQConfig in AQEngineStarter, and caches the game config under a fixed key. Callers still need
 * startAnalyser on the registered handler before analysis can run.
 */
package cn.garlavik.aq.core.engine.aq;

import android.app.Activity;
import android.view.View;

import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.weights.PolicyWeightsModule;
import cn.garlavik.aq.module.weights.ValueWeightsModule;
import cn.garlavik.aq.resource.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.task.TaskManager;
import cn.garlavik.lib.base.util.ViewInflater;

public class AqAnalyseEngine implements Engine {

    /**
     * Any default AQConfig equals this one, so a later launch with defaults replaces the handler
     * registered in AQEngineStarter.
     */
    private AQConfig aqConfig = new AQConfig();
    private Activity activity;

    public AqAnalyseEngine(Activity activity) {
        this.activity = activity;
    }

    private void launchAfterDownload(GameConfig config) {
        launch(config);
    }

    @Override
    public View createView(boolean isBlack) {
        return ViewInflater.inflate(activity, R.layout.vw_aq_analyse);
    }

    /**
     * Returns true only when the cached weights are valid. Otherwise it queues the weight modules
     * and returns false; launch then runs again from launchAfterDownload.
     */
    @Override
    public boolean launch(GameConfig config) {
        boolean isCacheValid = AQFileHelper.isCacheValid();
        if (isCacheValid) {
            config.mAnalyseConfig = aqConfig;
            config.mKomi = 6.5f;
            // The handler is only constructed here; its thread does not start until startAnalyser
            // is called.
            AQReviewHandler analyseClient = new AQReviewHandler((BaseActivity) activity, aqConfig);
            AQEngineStarter.putEngine(aqConfig, analyseClient);
            CacheManager.getInstance().put("KEY_AQ_ANALYSIS_CONFIG", config);
            return true;
        } else {
            // The relaunch action is submitted after both weight modules, so launch is queued to
            // run again behind them.
            TaskManager.getInstance()
                    .clear()
                    .submitTask(new PolicyWeightsModule((BaseActivity) activity))
                    .submitTask(new ValueWeightsModule((BaseActivity) activity))
                    .submitAction(() -> launchAfterDownload(config))
                    .dispatch();
        }
        return false;
    }
}
