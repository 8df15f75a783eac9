/*
 * Builds the settings view for one side of an engine-versus-engine game played by the bundled Ray
 * program. On launch it writes that side's time and RayConfig into the shared GameConfig, creates
 * and registers the Ray engine, and caches the GameConfig for that side. createView must run
 * before launch, because launch reads the time field that createView looks up. If the Ray
 * parameter files are missing, launch returns false and queues a resource fetch that calls launch
 * again.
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

public class RayBattlePanel implements Engine {

    private Activity mActivity;

    /**
     * One RayConfig is reused on every launch, and the GameConfig and the registered engine share
     * this object.
     */
    private RayConfig mBattleConfig = new RayConfig();

    private PlusMinusEditText mTimeEdit;

    /**
     * Set in createView; it picks the cache key and the GameConfig slots that launch fills.
     */
    private boolean mIsBlack;

    public RayBattlePanel(Activity activity) {
        mActivity = activity;
    }

    @Override
    public View createView(boolean isBlack) {
        mIsBlack = isBlack;
        View contentView = ViewInflater.inflate(mActivity, R.layout.vw_ray_battle);

        mTimeEdit = contentView.findViewById(R.id.time_edit);
        // Black reads key suffix 0 and white suffix 1; launch writes with an expression that
        // yields the same suffixes.
        GameConfig cacheConfig = (GameConfig) CacheManager.getInstance().get("KEY_RAY_BATTLE_CONFIG" + (mIsBlack ? 0 : 1));
        if (cacheConfig != null) {
            // The stored time is shown scaled by 0.85, the inverse of launch; a stored 100
            // shows as 85.
            mTimeEdit.setNumber(Math.round((mIsBlack ? cacheConfig.mBlackTime : cacheConfig.mWhiteTime) * 0.85F));
        }

        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        if (RayFiles.isReady()) {
            mBattleConfig.mIsBlack = mIsBlack;
            if (mIsBlack) {
                // An entry of 10 is stored as round(10 / 0.85) = 12, and reopening the view shows
                // round(12 * 0.85) = 10.
                gameConfig.mBlackTime = Math.round(mTimeEdit.getNumber() / 0.85F);
                gameConfig.mBlackConfig = mBattleConfig;
            } else {
                gameConfig.mWhiteTime = Math.round(mTimeEdit.getNumber() / 0.85F);
                gameConfig.mWhiteConfig = mBattleConfig;
            }
            // Komi is set to 6.5 here, whatever the caller had set.
            gameConfig.mKomi = 6.5f;

            // 启动对战
            GtpEngine ray = new RayEngine(mActivity, mBattleConfig);
            ray.setResponseHandler(new RayWinrateParser());
            AQEngineLauncher.putClient(mBattleConfig, ray);

            CacheManager.getInstance().put("KEY_RAY_BATTLE_CONFIG" + (!mIsBlack ? 1 : 0), gameConfig);
            return true;
        } else {
            // Clears any queued tasks, then gets the resources and retries through launchAfterDownload once
            // they are in place.
            TaskManager.getInstance().clear()
                    .submitTask(new RayResourceGate((BaseActivity) mActivity))
                    .submitAction(() -> launchAfterDownload(gameConfig))
                    .dispatch();
            // False tells the caller the game has not started yet; the queued action calls launch
            // later.
            return false;
        }
    }

    /**
     * Runs as the queued action; if the files are still absent, launch queues another fetch.
     */
    private void launchAfterDownload(GameConfig gameConfig) {
        launch(gameConfig);
    }
}
