package cn.garlavik.aq.core.model;

import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.Stone;

import java.io.Serializable;
import java.util.Set;

/**
 * A played stone (or pass), the chains it captured, and the ko point it left (null if none).
 */
public class Move implements Serializable {

    private final Stone mStone;
    private final Set<Chain> mCaptured;
    private final Intersection mKO;

    public Move(Stone stone, Set<Chain> captured, Intersection ko) {
        mStone = stone;
        // The captured set is stored as given, not copied, so later changes to it show through
        // getCaptured.
        mCaptured = captured;
        mKO = ko;
    }

    public Stone getStone() {
        return mStone;
    }

    public Set<Chain> getCaptured() {
        return mCaptured;
    }

    public Intersection getKO() {
        return mKO;
    }
}
