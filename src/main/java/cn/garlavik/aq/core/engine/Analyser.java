/*
 * Contract for an analysis backend built around a GTP engine. Callers start it with startAnalyser,
 * feed moves and undos, then start, pause, resume or stop analysis and read the latest suggested
 * moves keyed by coordinate. Optional operations default to doing nothing, and isReady defaults to
 * true.
 */
package cn.garlavik.aq.core.engine;

import android.graphics.Point;

import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.gtp.LogListener;

import java.util.Map;

public interface Analyser {

    GtpEngine getClient();

    void startAnalyse(int seconds);

    default void insertListener(int index, AnalyseMoveListener listener) {
    }

    void playMove(Point point, boolean isBlack);

    default void playMoveSync(Point point, boolean isBlack, boolean sync) {
    }

    default void addClientListener(AnalyseListener listener) {
    }

    default void setLogListener(LogListener logListener) {
    }

    void undo(boolean twice);

    default void removeClientListener(AnalyseListener listener) {
    }

    default boolean isReady() {
        return true;
    }

    default void resumeAnalyse() {
    }

    boolean isAnalysing();

    default void pause() {
    }

    void stopAnalyse();

    void startAnalyser();

    void destroy();

    Map<String, AnalyseMove> getMoves();

    default void clearMoves() {
    }
}
