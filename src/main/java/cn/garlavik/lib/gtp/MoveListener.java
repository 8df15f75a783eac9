/*
 * Optional callbacks: onMove for a move played to an engine, onMovePlayed for one it generated.
 */
package cn.garlavik.lib.gtp;

import android.graphics.Point;

public interface MoveListener {

    default void onMove(Point move, boolean isBlack, boolean isPlayed) {
    }

    default void onMovePlayed(Point move, boolean isBlackMove) {
    }

}
