/*
 * A tesuji as stored on the SGF: its 1-based move number, GTP coordinate, colour (1 black, -1
 * white) and the value gain computed in HawkEyeTask. Equality and hashing skip mValue, so a move
 * analysed again does not add a second entry.
 */
package cn.garlavik.aq.module.hawkeye;

import java.io.Serializable;

/**
 * 妙手
 */
public class TesujiMove implements Serializable {

    private static final long serialVersionUID = 42L;

    public int mNumber;

    public String mCoordinate;

    public byte mColor;

    public float mValue;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TesujiMove)) return false;

        TesujiMove tesujiMove = (TesujiMove) o;

        if (mNumber != tesujiMove.mNumber) return false;
        if (mColor != tesujiMove.mColor) return false;
        return mCoordinate != null ? mCoordinate.equals(tesujiMove.mCoordinate) : tesujiMove.mCoordinate == null;
    }

    @Override
    public int hashCode() {
        int result = mNumber;
        result = 31 * result + (mCoordinate != null ? mCoordinate.hashCode() : 0);
        result = 31 * result + (int) mColor;
        return result;
    }
}
