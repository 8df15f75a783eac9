package cn.garlavik.aq.core.engine;

import android.graphics.Point;

/**
 * Move checks for one side; isLegal and isValid are separate checks.
 */
public interface MoveValidator {

    boolean isLegal(boolean isBlack, Point move);

    boolean isValid(boolean isBlack, Point move);
}
