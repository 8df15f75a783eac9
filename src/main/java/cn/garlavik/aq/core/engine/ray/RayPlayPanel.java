/*
 * Builds the settings view for a human-versus-Ray game. On launch it gives Ray the side opposite
 * the human, writes Ray's time and RayConfig into the GameConfig, creates and registers the
 * engine, and caches the GameConfig under one key. createView must run before launch, because
 * launch reads the time field. If the Ray parameter files are missing, launch returns false and
 * queues a resource fetch followed by another launch.
 */
package cn.garlavik.aq.core.engine.ray;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.core.engine.AQEngineLauncher;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.module.ray.RayResourceGate;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.task.TaskManager;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.gtp.GtpEngine;

public class RayPlayPanel implements Engine {

    private Activity mActivity;

    /**
     * One RayConfig is reused across launches and launch resets its side each time; the GameConfig
     * and the registered engine share this object.
     */
    private RayConfig mBattleConfig = new RayConfig();

    private PlusMinusEditText mTimeEdit;

    public RayPlayPanel(Activity activity) {
        mActivity = activity;
    }

    @Override
    public View createView(boolean isBlack) {
        View contentView = ViewInflater.inflate(mActivity, R.layout.vw_ray_play);

        mTimeEdit = contentView.findViewById(R.id.time_edit);
        GameConfig cacheConfig = (GameConfig) CacheManager.getInstance().get("KEY_RAY_PLAY_CONFIG");
        if (cacheConfig != null) {
            // Shows the engine's time, which is white's when the human plays black and black's
            // otherwise.
            mTimeEdit.setNumber(Math.round((cacheConfig.mIsHumanBlack ? cacheConfig.mWhiteTime :
                    cacheConfig.mBlackTime) * 0.85F));
        }

        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        if (RayFiles.isReady()) {
            // A human playing black puts Ray on white, and the other way round.
            if (gameConfig.mIsHumanBlack) {
                mBattleConfig.mIsBlack = false;
                // An entry of 10 is stored as round(10 / 0.85) = 12.
                gameConfig.mWhiteTime = Math.round(mTimeEdit.getNumber() / 0.85F);
                gameConfig.mWhiteConfig = mBattleConfig;
            } else {
                mBattleConfig.mIsBlack = true;
                gameConfig.mBlackTime = Math.round(mTimeEdit.getNumber() / 0.85F);
                gameConfig.mBlackConfig = mBattleConfig;
            }
            gameConfig.mKomi = 6.5f;

            // 启动对战
            GtpEngine ray = new RayEngine(mActivity, mBattleConfig);
            ray.setResponseHandler(new RayWinrateParser());
            AQEngineLauncher.putClient(mBattleConfig, ray);

            CacheManager.getInstance().put("KEY_RAY_PLAY_CONFIG", gameConfig);
            return true;
        } else {
            // Clears queued tasks, fetches the resources, then calls launch again through
            // launchAfterDownload.
            TaskManager.getInstance().clear()
                    .submitTask(new RayResourceGate((BaseActivity) mActivity))
                    .submitAction(() -> launchAfterDownload(gameConfig))
                    .dispatch();
            return false;
        }
    }

    /**
     * Queued after the fetch; if the files are still absent, launch queues another fetch.
     */
    private void launchAfterDownload(GameConfig gameConfig) {
        launch(gameConfig);
    }
}
