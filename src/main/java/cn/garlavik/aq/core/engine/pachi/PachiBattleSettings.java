/*
 * Sets up a Pachi game for one chosen colour. createView records the colour and fills the time
 * field from a config cached for that colour, and launch later reads both, so createView has to
 * run first. If the Pachi book file is missing, launch queues a book task, returns false and runs
 * itself again once the task completes. Otherwise it writes Pachi's config and time into the
 * chosen side of the GameConfig, registers a new PachiEngine and caches the GameConfig for that
 * colour.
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
 * Pachi人机对战设置
 */
public class PachiBattleSettings implements Engine {

    private Activity activity; // 创建View的上下文
    /**
     * Set in createView and used by launch to choose which side Pachi takes.
     */
    private boolean black;

    private PachiConfig config = new PachiConfig(); // 引擎配置
    private PlusMinusEditText timeEdit;

    public PachiBattleSettings(Activity activity) {
        this.activity = activity;
    }

    private void launchAfterDownload(GameConfig gameConfig) {
        launch(gameConfig);
    }

    @Override
    public View createView(boolean black) {
        this.black = black;

        View view = ViewInflater.inflate(activity, R.layout.vw_pachi_battle);
        timeEdit = view.findViewById(R.id.time_edit);

        // 设置默认时间
        GameConfig gameConfig = (GameConfig) CacheManager.getInstance().get("KEY_PACHI_BATTLE_CONFIG" + (!this.black ? 1 : 0));
        if (gameConfig != null) {
            timeEdit.setNumber((this.black ? gameConfig.mBlackTime : gameConfig.mWhiteTime) - 2);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        // The task manager is cleared first, which drops any queued tasks. launchAfterDownload
        // runs after the book task.
        if (!PachiBook.isBookReady()) {
            TaskManager.getInstance().clear()
                    .submitTask(new PachiBookModule((BaseActivity) activity))
                    .submitAction(() -> launchAfterDownload(gameConfig))
                    .dispatch();
            return false;
        }

        // This is an assignment, not a comparison: it sets config.mIsBlack to the chosen colour
        // and then branches on it.
        if (config.mIsBlack = black) {
            // The reverse of the minus 2 in createView: a shown 10 is stored as 12.
            gameConfig.mBlackTime = timeEdit.getNumber() + 2;
            gameConfig.mBlackConfig = config;
        } else {
            gameConfig.mWhiteTime = timeEdit.getNumber() + 2;
            gameConfig.mWhiteConfig = config;
        }
        // Komi is always set to 7.5 here, whatever the incoming config held.
        gameConfig.mKomi = 7.5F;

        GtpEngine engine = new PachiEngine(activity, config);
        engine.setResponseHandler(new PachiScoreListener());
        // The engine is registered under its config. PachiConfig.equals compares the resign ratio
        // and the colour.
        AQEngineLauncher.putClient(config, engine);

        CacheManager.getInstance().put("KEY_PACHI_BATTLE_CONFIG" + (!black ? 1 : 0), gameConfig);
        return true;
    }
}
