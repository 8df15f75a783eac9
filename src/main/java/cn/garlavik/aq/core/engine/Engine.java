/*
 * Entry point for one engine type: builds its view and launches it from a game config.
 */
package cn.garlavik.aq.core.engine;

import android.content.Intent;
import android.view.View;

import cn.garlavik.aq.module.common.GameConfig;

public interface Engine {

    View createView(boolean isBlack);

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    boolean launch(GameConfig config);
}
