/*
 * Callbacks from GameController, each with an empty default; isFirst names the engine slot
 * concerned.
 */
package cn.garlavik.lib.gtp;

public interface GameListener {
    default void onScore(String score) {
    }

    default void onEngineReady(boolean isFirst) {
    }

    default void onEngineFailed(boolean isFirst) {
    }

    default void onTurn(boolean isFirst) {
    }

    default void onPaused() {
    }

    default void onResumed() {
    }

    default void onStopped() {
    }
}
