/*
 * Review engine that shows its layout and starts analysis only when both weight files exist. In
 * that case launch fills the game config with this engine's analysis config and a komi, registers
 * a review handler for that config, caches the game config and returns true. Otherwise it queues
 * the policy and value weight loaders followed by a fresh call to launch, and returns false at
 * once.
 */
package cn.garlavik.aq.core.engine.aq;

import android.app.Activity;
import android.view.View;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.weights.PolicyWeightsModule;
import cn.garlavik.aq.module.weights.ValueWeightsModule;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.task.TaskManager;
import cn.garlavik.lib.base.util.ViewInflater;

// 复盘引擎
public class AQReviewEngine implements Engine {

    /**
     * Must be a BaseActivity, because launch casts it for the handler and both weight modules.
     */
    private Activity mActivity;

    // 引擎配置
    private AQConfig mConfig = new AQConfig();

    public AQReviewEngine(Activity hostActivity) {
        mActivity = hostActivity;
    }

    @Override
    public View createView(boolean isBlack) {
        return ViewInflater.inflate(mActivity, R.layout.vw_aq_review);
    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        if (AQFileHelper.isCacheValid()) {
            // 运行引擎
            gameConfig.mAnalyseConfig = mConfig;
            gameConfig.mKomi = 6.5f;
            AQReviewHandler reviewHandler = new AQReviewHandler((BaseActivity) mActivity, mConfig);
            // The same config object is set on the game config and used as the key here, so both
            // refer to one AQConfig instance.
            AQEngineStarter.putEngine(mConfig, reviewHandler);
            // 缓存当前配置
            CacheManager.getInstance().put("KEY_AQ_REVIEW_CONFIG", gameConfig);
            return true;
        } else {
            // 没有缓存时先加载权重文件，完成后重新启动
            TaskManager.getInstance().clear()
                    .submitTask(new PolicyWeightsModule((BaseActivity) mActivity))
                    .submitTask(new ValueWeightsModule((BaseActivity) mActivity))
                    .submitAction(() -> {
                        // This re-enters launch; if the weight modules fail to produce both
                        // files, it loads again and can loop.
                        startReviewAfterLoad(gameConfig);
                    }).dispatch();
            return false;
        }
    }

    private void startReviewAfterLoad(GameConfig gameConfig) {
        launch(gameConfig);
    }
}
