/*
 * Value record of one move's number and its win ratio as a fraction, ordered by move number and
 * compared for equality on both fields.
 */
package cn.garlavik.aq.module.graph;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class WinRatioHistory implements Serializable, Comparable<WinRatioHistory> {

    private static final long serialVersionUID = 42L;
    public int mMoveNumber;
    public float mWinRatio;

    @Override
    public int compareTo(@NonNull WinRatioHistory o) {
        // Orders by move number only; the ratio plays no part.
        return Integer.compare(mMoveNumber, o.mMoveNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof WinRatioHistory)) {
            return false;
        }

        WinRatioHistory that = (WinRatioHistory) o;

        if (mMoveNumber != that.mMoveNumber) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and tells +0.0 from -0.0, unlike ==.
        return Float.compare(that.mWinRatio, mWinRatio) == 0;
    }

    @Override
    public int hashCode() {
        int result = mMoveNumber;
        // Zero hashes to 0 and other values use their bit pattern, so objects equal under
        // Float.compare get equal hashes.
        result = 31 * result + (mWinRatio != +0.0f ? Float.floatToIntBits(mWinRatio) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WinRatioHistory{" +
                "mMoveNumber=" + mMoveNumber +
                ", mWinRatio=" + mWinRatio +
                '}';
    }
}
