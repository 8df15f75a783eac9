package cn.garlavik.aq.common.sgf;

import android.text.TextUtils;

import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.module.hawkeye.SlipMove;
import cn.garlavik.aq.module.hawkeye.TesujiMove;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A game record: its information and the moves of its main line.
 */
public class SGF implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored records readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 42L;

    public String mGameName;

    public String mBlackPlayer;

    public String mWhitePlayer;

    public String mResult;

    public String mDate;

    /**
     * 0 when the record has no KM or it is not a number.
     */
    public float mKomi;

    public int mHandicap;

    /**
     * Stays 19 when the record has no SZ.
     */
    public int mBoardSize = 19;

    // The comment of the root node
    public String mComment;

    // Where the record was found, and what the site told about it
    public String mUrl;

    /**
     * Must be Serializable, since the whole record is serialized with it.
     */
    public Serializable mExtra;

    public List<SGFMove> mMoves = new ArrayList<>();

    // What the Hawk-Eye analysis found
    public Map<String, AnalyseMove> mHeatMap = new HashMap<>();

    public List<SlipMove> mSlipMoves = new ArrayList<>();

    public List<TesujiMove> mTesujiMoves = new ArrayList<>();

    /**
     * @return the moves and setup stones, passes and resignations left out
     */
    public List<SGFMove> getMovesWithoutPass() {
        List<SGFMove> moves = new ArrayList<>();
        for (SGFMove move : mMoves) {
            // Passes are (-1, -1) and resignations (-3, -3), so a negative x drops both.
            if (move.mPosition.x >= 0) {
                moves.add(move);
            }
        }
        return moves;
    }

    /**
     * @return the game name, or "black vs white" when it has none (a missing player reads as empty)
     */
    public String getGameName() {
        if (!TextUtils.isEmpty(mGameName)) {
            return mGameName;
        }
        if (TextUtils.isEmpty(mBlackPlayer) && TextUtils.isEmpty(mWhitePlayer)) {
            return "";
        }
        return Objects.toString(mBlackPlayer, "") + " vs " + Objects.toString(mWhitePlayer, "");
    }

    /**
     * Records found online are the same record when they come from the same url (so a list can
     * drop the ones it holds already); others only when they are the same object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Without a url only the same object is equal, which matches the identity hash in
        // hashCode.
        return o instanceof SGF && mUrl != null && mUrl.equals(((SGF) o).mUrl);
    }

    @Override
    public int hashCode() {
        return mUrl != null ? mUrl.hashCode() : System.identityHashCode(this);
    }
}
