/*
 * Analysis progress callbacks, all no-ops by default, fired by AQAnalyseTracker as engine lines
 * arrive and its mode changes.
 */
package cn.garlavik.aq.core.engine;

public interface AnalyseMoveListener {

    default void onMoveParsed() {

    }

    default void onAnalyseStart() {

    }

    default void onAnalyseEnd() {

    }

    default void onAnalyseResume() {

    }

    default void onAnalysePause() {

    }

    default void onEvalStart() {

    }

    default void onAnalyseStop() {

    }
}
