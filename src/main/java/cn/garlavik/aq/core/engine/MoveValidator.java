package cn.garlavik.aq.core.engine;

import android.graphics.Point;

/**
 * Ladder checks of a move for one side: true when it is a failed ladder escape or capture.
 */
public interface MoveValidator {

    boolean isLadderEscapeFail(boolean isBlack, Point move);

    boolean isLadderCaptureFail(boolean isBlack, Point move);
}
