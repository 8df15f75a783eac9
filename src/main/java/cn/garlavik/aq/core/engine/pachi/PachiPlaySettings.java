/*
 * Sets up a game between a human and Pachi, with the engine taking whichever colour the human does
 * not play. createView fills the time field from one shared cached config, showing the engine
 * side's stored time minus 2. launch needs that field, so createView must run first. launch waits
 * for the book download if needed; otherwise it writes the engine's colour, time and config into
 * the GameConfig, registers a PachiEngine and caches the GameConfig.
 */
package cn.garlavik.aq.core.engine.pachi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.garlavik.aq.core.engine.AQEngineLauncher;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.pachibook.PachiBookModule;
import cn.garlavik.aq.resources.R;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.task.TaskManager;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.gtp.GtpEngine;

/**
 * Pachi人机对弈设置
 */
public class PachiPlaySettings implements Engine {

    private Activity activity; // 创建View的上下文

    private PachiConfig config = new PachiConfig(); // 引擎配置
    /**
     * Created in createView and read in launch, so launch relies on createView having run.
     */
    private PlusMinusEditText timeEdit;

    public PachiPlaySettings(Activity activity) {
        this.activity = activity;
    }

    private void launchAfterDownload(GameConfig gameConfig) {
        launch(gameConfig);
    }

    @Override
    public View createView(boolean black) {
        View view = ViewInflater.inflate(activity, R.layout.vw_pachi_play);
        timeEdit = view.findViewById(R.id.time_edit);

        // 设置默认时间
        GameConfig gameConfig = (GameConfig) CacheManager.getInstance().get("KEY_PACHI_PLAY_CONFIG");
        if (gameConfig != null) {
            // Shows the engine side's time: white's if the human plays black, otherwise black's. A
            // stored 12 shows as 10.
            timeEdit.setNumber((gameConfig.mIsHumanBlack ? gameConfig.mWhiteTime : gameConfig.mBlackTime) - 2);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        // If the book is missing, a download task is queued and launch is tried again afterwards;
        // false means nothing was started yet.
        if (!PachiBook.isBookReady()) {
            TaskManager.getInstance().clear()
                    .submitTask(new PachiBookModule((BaseActivity) activity))
                    .submitAction(() -> launchAfterDownload(gameConfig))
                    .dispatch();
            return false;
        }

        // Pachi takes the opposite colour to the human, and the time field plus 2 goes to that
        // side.
        if (gameConfig.mIsHumanBlack) {
            config.mIsBlack = false;
            gameConfig.mWhiteTime = timeEdit.getNumber() + 2;
            gameConfig.mWhiteConfig = config;
        } else {
            config.mIsBlack = true;
            gameConfig.mBlackTime = timeEdit.getNumber() + 2;
            gameConfig.mBlackConfig = config;
        }
        // Komi is always forced to 7.5.
        gameConfig.mKomi = 7.5F;

        GtpEngine engine = new PachiEngine(activity, config);
        engine.setResponseHandler(new PachiScoreListener());
        // Registered under the config, whose equality depends on the resign ratio and colour.
        AQEngineLauncher.putClient(config, engine);

        // Overwrites the one cached play config, which the next createView reads.
        CacheManager.getInstance().put("KEY_PACHI_PLAY_CONFIG", gameConfig);
        return true;
    }
}
