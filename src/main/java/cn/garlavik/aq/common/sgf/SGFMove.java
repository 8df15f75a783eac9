package cn.garlavik.aq.common.sgf;

import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.lib.sgf.Point;
import cn.garlavik.lib.sgf.tokens.MarkupToken;
import cn.garlavik.lib.sgf.tokens.SGFToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One move of a record, or one setup stone (then mToken is the AB or AW property it came from).
 */
public class SGFMove implements Serializable {

    /**
     * Fixed for the same reason as in SGF, which serializes its moves.
     */
    private static final long serialVersionUID = 42L;

    /**
     * 0-based column x and row y; (-1, -1) is a pass and (-3, -3) a resignation
     */
    public Point mPosition;

    public boolean mIsBlack;

    /**
     * Null for a played move. SgfWriter writes neighbouring stones sharing one token object as a
     * single node.
     */
    public SGFToken mToken;

    public String mComment;

    /**
     * Markup points are 1-based, unlike mPosition: "aa" is (1, 1) here.
     */
    public List<MarkupToken> mMarkupTokens = new ArrayList<>();

    // What the Hawk-Eye analysis found for this move
    public Map<String, AnalyseMove> mHeatMap = new HashMap<>();

    public AnalyseMove mBestMove;

    public float mBlackFirstCoincidence;

    public float mBlackCoincidence;

    public float mWhiteFirstCoincidence;

    public float mWhiteCoincidence;
}
