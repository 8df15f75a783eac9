/*
 * Value record of one move's number and its elapsed time in milliseconds, ordered by move number
 * and compared for equality on both fields.
 */
package cn.garlavik.aq.module.graph;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class UsedTimeHistory implements Serializable, Comparable<UsedTimeHistory> {

    private static final long serialVersionUID = 42L;
    public int mMoveNumber;
    public long mUsedTime;

    @Override
    public int compareTo(@NonNull UsedTimeHistory o) {
        // Only the move number counts here. Two entries for the same move with different times
        // compare as 0, while equals still calls them different.
        return Integer.compare(mMoveNumber, o.mMoveNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof UsedTimeHistory)) {
            return false;
        }

        UsedTimeHistory that = (UsedTimeHistory) o;

        if (mMoveNumber != that.mMoveNumber) {
            return false;
        }
        return mUsedTime == that.mUsedTime;
    }

    @Override
    public int hashCode() {
        int result = mMoveNumber;
        // Folds the 64-bit time into 32 bits by xoring its high and low halves.
        result = 31 * result + (int) (mUsedTime ^ (mUsedTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "UsedTimeHistory{" +
                "mMoveNumber=" + mMoveNumber +
                ", mUsedTime=" + mUsedTime +
                '}';
    }
}
