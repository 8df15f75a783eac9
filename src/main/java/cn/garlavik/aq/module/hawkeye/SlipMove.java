/*
 * A slip as stored on the SGF: its 1-based move number, GTP coordinate, colour (1 black, -1 white)
 * and the value drop below the engine's best. Equality and hashing use the number, coordinate and
 * colour but not mValue, so one move is listed at most once.
 */
package cn.garlavik.aq.module.hawkeye;

import java.io.Serializable;

/**
 * 昏着
 */
public class SlipMove implements Serializable {

    private static final long serialVersionUID = 42L;

    public int mNumber;

    public String mCoordinate;

    public byte mColor;

    public float mValue;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SlipMove)) return false;

        SlipMove slipMove = (SlipMove) o;

        if (mNumber != slipMove.mNumber) return false;
        if (mColor != slipMove.mColor) return false;
        return mCoordinate != null ? mCoordinate.equals(slipMove.mCoordinate) : slipMove.mCoordinate == null;
    }

    @Override
    public int hashCode() {
        int result = mNumber;
        result = 31 * result + (mCoordinate != null ? mCoordinate.hashCode() : 0);
        result = 31 * result + (int) mColor;
        return result;
    }
}
