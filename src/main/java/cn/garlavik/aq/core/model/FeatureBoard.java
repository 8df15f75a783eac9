/*
 * Mirrors a 19x19 Go game held in a Game object as flat byte arrays indexed by pos = x + y * 19,
 * and turns that position into per-point one-hot feature vectors of 48 or 49 planes. Each move,
 * pass, undo or redo first goes through Game. It then rewrites the stone array for the played and
 * captured points, adds the affected points to mShouldUpdatePosSet, optionally calls
 * updateFeature, and applies the change to the Zobrist hash. updateFeature recomputes liberty,
 * capture-size, self-atari and liberties-after values for every point in that set by trial moves
 * on a cloned Game. generateFeatures48 and generateFeatures49 read those cached arrays together
 * with eye, sensibleness and ladder planes that are computed fresh on each call.
 */
package cn.garlavik.aq.core.model;

import android.util.Pair;
import android.util.SparseArray;

import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.Stone;
import cn.garlavik.lib.board.StoneColor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 特征棋盘
 */
public class FeatureBoard implements Serializable, Cloneable {

    private static final long serialVersionUID = 42;

    /**
     * Number of points on the 19x19 board; every per-point array has this length, and a point's
     * index is x + y * BOARD_SIZE.
     */
    private static final int BOARD_AREA = 361;
    private static final int BOARD_SIZE = 19;

    // 每个特征在特征向量中的长度和起始位置，特征使用 one-hot 编码
    private static final byte[] FEATURE_COUNT = new byte[]{3, 1, 8, 8, 8, 8, 8, 1, 1, 1, 1};
    /**
     * Each start is the running sum of the earlier counts, so the 48 layout is board 0-2, ones 3,
     * turns-since 4-11, liberties 12-19, capture size 20-27, self-atari 28-35, liberties-after
     * 36-43, then single planes 44-47.
     */
    private static final byte[] FEATURE_START = new byte[]{0, 3, 4, 12, 20, 28, 36, 44, 45, 46, 47};

    private static final byte[] FEATURE_COUNT_49 = new byte[]{3, 1, 1, 8, 8, 8, 8, 8, 1, 1, 1, 1};
    /**
     * The 49 layout inserts a zeros plane at 3 and a ones plane at 4, shifts the 8-wide groups to
     * 5, 13, 21, 29 and 37, and ends with single planes 45-48, the last being the false-eye plane.
     */
    private static final byte[] FEATURE_START_49 = new byte[]{0, 3, 4, 5, 13, 21, 29, 37, 45, 46, 47, 48};

    /**
     * Indexes into FEATURE_COUNT_49 and FEATURE_START_49 and are only used by generateFeatures49
     * and setOneHot49.
     */
    private static final byte BOARD_49 = 0;
    private static final byte ZEROS_49 = 1;
    private static final byte ONES_49 = 2;
    private static final byte TURNS_SINCE_49 = 3;
    private static final byte LIBERTIES_49 = 4;
    private static final byte CAPTURE_SIZE_49 = 5;
    private static final byte SELF_ATARI_SIZE_49 = 6;
    private static final byte LIBERTIES_AFTER_49 = 7;
    private static final byte LADDER_CAPTURE_49 = 8;
    private static final byte LADDER_ESCAPE_49 = 9;
    private static final byte SENSIBLENESS_49 = 10;
    private static final byte FALSE_EYE_49 = 11;

    /**
     * Indexes into FEATURE_COUNT and FEATURE_START for the 48 layout; ZEROS is 10, whose start is
     * 47, and nothing writes that plane, so it stays 0 for every point.
     */
    private static final byte ZEROS = 10;
    private static final byte ONES = 1;
    private static final byte TURNS_SINCE = 2;
    private static final byte LIBERTIES = 3;
    private static final byte CAPTURE_SIZE = 4;
    private static final byte SELF_ATARI_SIZE = 5;
    private static final byte LIBERTIES_AFTER = 6;
    private static final byte LADDER_CAPTURE = 7;
    private static final byte LADDER_ESCAPE = 8;
    private static final byte SENSIBLENESS = 9;
    private static final byte BOARD = 0;

    /**
     * White is the negation of black, so -color gives the opponent, as isEye and isFalseEye use
     * it; EMPTY is 0, the default of a new byte array.
     */
    public final static byte BLACK = +1;
    public final static byte WHITE = -1;
    public final static byte EMPTY = 0;

    /**
     * When false, all four ladder queries return false without consulting Game, so the ladder
     * planes are all zero.
     */
    private boolean mSupportLadderFeature = true;

    /**
     * 对局
     */
    private Game mGame;

    /**
     * 贴目
     */
    private float mKomi;

    /**
     * Board Feature，19x19 表示，空点为 EMPTY，黑子为 BLACK，白子为 WHITE
     */
    private byte[] mBoardFeature;

    /**
     * 历史着手特征
     */
    private byte[] mHistoryFeature;

    /**
     * 棋链气数
     */
    private byte[] mLibertyFeature;

    /**
     * 落子后可提子数目
     */
    private byte[] mCaptureSizeFeature;

    /**
     * 落子后被打吃的棋链棋子数目
     */
    private byte[] mSelfAtariSizeFeature;

    /**
     * 落子后的气数
     */
    private byte[] mLibertyAfterFeature;

    /**
     * 使用 ZobristHash 进行当前棋局统计与判重
     */
    private ZobristHash mZobristHash;

    /**
     * 劫争点
     */
    private int mKOPos = -1;

    /**
     * 当前走子方
     */
    private byte mActivePlayer;

    /**
     * PASS次数统计
     */
    private int mBlackPassCount, mWhitePassCount;

    /**
     * 眼位判断中使用
     */
    private static final SparseArray<List<Integer>> NEIGHBOR_CACHE = new SparseArray<>();
    /**
     * Per-point diagonal neighbour lists, filled once by the static block below; like
     * NEIGHBOR_CACHE they are shared by all instances and hold 2 entries on edges, 1 in corners
     * and 4 inside.
     */
    private static final SparseArray<List<Integer>> DIAGONAL_CACHE = new SparseArray<>();

    /**
     * 保存应该更新特征的点
     * 策略：
     * 1、落子更新当前棋链和提子棋链的气数
     * 2、悔棋更新悔棋棋链和悔回来的子所在棋链的气数
     */
    private Set<Intersection> mShouldUpdatePosSet = new CopyOnWriteArraySet<>();

    static {
        // Fills both caches for every point; the range check alone is not enough because pos - 1
        // and pos + 1 stay on the board when they wrap to the previous or next row.
        for (int pos = 0; pos < BOARD_AREA; pos++) {
            List<Integer> neighbor = new ArrayList<>();
            if (isOnBoard(top(pos))) {
                neighbor.add(top(pos));
            }
            if (isOnBoard(bottom(pos))) {
                neighbor.add(bottom(pos));
            }
            // Without the column test, pos 19 (x 0, y 1) would list 18, which is x 18 on row 0, as
            // its left neighbour.
            if (isOnBoard(left(pos)) && pos % BOARD_SIZE != 0) {
                neighbor.add(left(pos));
            }
            if (isOnBoard(right(pos)) && pos % BOARD_SIZE != BOARD_SIZE - 1) {
                neighbor.add(right(pos));
            }
            NEIGHBOR_CACHE.put(pos, neighbor);

            List<Integer> diagonal = new ArrayList<>();
            // Left diagonals are dropped in column 0 and right diagonals in column 18 for the same
            // wrap-around reason; the range check removes the ones above row 0 and below row 18.
            if (isOnBoard(topLeft(pos)) && pos % BOARD_SIZE != 0) {
                diagonal.add(topLeft(pos));
            }
            if (isOnBoard(bottomLeft(pos)) && pos % BOARD_SIZE != 0) {
                diagonal.add(bottomLeft(pos));
            }
            if (isOnBoard(topRight(pos)) && pos % BOARD_SIZE != BOARD_SIZE - 1) {
                diagonal.add(topRight(pos));
            }
            if (isOnBoard(bottomRight(pos)) && pos % BOARD_SIZE != BOARD_SIZE - 1) {
                diagonal.add(bottomRight(pos));
            }
            DIAGONAL_CACHE.put(pos, diagonal);
        }
    }

    /**
     * These offset helpers do no bounds checking and may return off-board or wrapped indices; only
     * the static block calls them, and it filters the results.
     */
    private static int top(int pos) {
        return pos - BOARD_SIZE;
    }

    private static int bottom(int pos) {
        return pos + BOARD_SIZE;
    }

    private static int left(int pos) {
        return pos - 1;
    }

    private static int right(int pos) {
        return pos + 1;
    }

    private static int topLeft(int pos) {
        return pos - BOARD_SIZE - 1;
    }

    private static int topRight(int pos) {
        return pos - BOARD_SIZE + 1;
    }

    private static int bottomLeft(int pos) {
        return pos + BOARD_SIZE - 1;
    }

    private static int bottomRight(int pos) {
        return pos + BOARD_SIZE + 1;
    }

    /**
     * Only rejects indices outside 0..360; a pos that wraps to another row still passes this test.
     */
    private static boolean isOnBoard(int pos) {
        return pos >= 0 && pos <= BOARD_AREA - 1;
    }

    /**
     * The komi is stored before reset because reset builds the Game from mKomi.
     */
    public FeatureBoard(float komi) {
        mKomi = komi;
        reset();
    }

    public void setSupportLadderFeature(boolean supportLadderFeature) {
        mSupportLadderFeature = supportLadderFeature;
    }

    public Game getGame() {
        return mGame;
    }

    public int getBoardSize() {
        return BOARD_SIZE;
    }

    /**
     * Reads the mirrored stone array rather than Game, so it reflects what play, undo and redo
     * last wrote there.
     */
    public boolean occupied(Intersection intersection) {
        return mBoardFeature[intersection.x + intersection.y * BOARD_SIZE] != EMPTY;
    }

    /**
     * Maps the stored colour to the 0/1/2 state index that is passed to the Zobrist hash;
     * getNumPositionStates reports the same count of 3.
     */
    public int getStateIndex(int pos) {
        // 0 空点，1 黑子，2 白子
        switch (mBoardFeature[pos]) {
            case FeatureBoard.BLACK:
                return 1;
            case FeatureBoard.WHITE:
                return 2;
        }
        return 0;
    }

    /**
     * The checks are ordered so that an off-board pos is rejected before it indexes mBoardFeature,
     * and the more costly suicide test through Game runs only for empty, non-ko points.
     */
    public boolean isLegal(int pos, byte player) {
        // 首先要检查是否在棋盘上
        if (!isOnBoard(pos)) {
            return false;
        }
        // 检查此处是否已经有子
        if (mBoardFeature[pos] != EMPTY) {
            return false;
        }
        // 检查是否打劫
        if (mKOPos == pos) {
            return false;
        }
        return !isSuicide(pos, player);
    }

    /**
     * A point is sensible for the side to move when it is legal for that side and is not one of
     * that side's own eyes; isEye starts with an empty visited stack.
     */
    private boolean isSensibleness(int pos) {
        return isLegal(pos, mActivePlayer) && !isEye(pos, mActivePlayer, new Stack<>());
    }

    /**
     * Eye-shaped means the point is empty and every orthogonal neighbour holds a stone of the
     * given colour, so an edge point needs 3 such stones and a corner needs 2.
     */
    private boolean isLikeEye(int pos, int color) {
        if (mBoardFeature[pos] != EMPTY) {
            return false;
        }
        List<Integer> neighbor = NEIGHBOR_CACHE.get(pos);
        for (int nb : neighbor) {
            if (mBoardFeature[nb] != color) {
                return false;
            }
        }
        return true;
    }

    /**
     * A diagonal counts against the eye if it holds an opponent stone, or if it is empty and is
     * not itself an eye of the same colour by a recursive check. For example, an interior point
     * with four black neighbours and one white diagonal gives a count of 1, which is within the
     * tolerance of 1, so it is an eye; the same shape on an edge fails with a tolerance of 0.
     */
    private boolean isEye(int pos, int color, Stack<Integer> visited) {
        if (!isLikeEye(pos, color)) {
            return false;
        }
        // 四邻齐全的点允许一个对角被破坏，边角上的点不允许
        int false_count = 0;
        // 1 for an interior point with four neighbours and 0 on an edge or corner: the number of
        // bad diagonals tolerated.
        int tolerated = NEIGHBOR_CACHE.get(pos).size() == 4 ? 1 : 0;

        // The loop stops early, as soon as the count exceeds the tolerance, so later diagonals are
        // not examined.
        List<Integer> diagonals = DIAGONAL_CACHE.get(pos);
        for (int dia : diagonals) {
            if (mBoardFeature[dia] == -color) {
                // false eye
                false_count++;
            } else if (mBoardFeature[dia] == EMPTY && !visited.contains(dia)) {
                // The current point, not the diagonal, is pushed; a diagonal already on the stack
                // is skipped. This keeps two adjacent empty points from recursing into each other
                // forever.
                visited.push(pos);
                if (!isEye(dia, color, visited)) {
                    false_count++;
                }
                visited.pop();
            }

            // The check runs after each diagonal, so an interior eye fails as soon as a second bad
            // diagonal is found.
            if (false_count > tolerated) {
                return false;
            }
        }
        return true;
    }

    /**
     * A point is marked if it is a false eye for either colour; both colours are evaluated,
     * regardless of who is to move.
     */
    private boolean isFalseEye(int pos) {
        boolean black = isFalseEye(pos, BLACK);
        boolean white = isFalseEye(pos, WHITE);

        return black || white;
    }

    /**
     * Unlike isEye, only opponent stones on the diagonals count, and empty diagonals are ignored.
     * For example, a corner point with both neighbours black and its one diagonal white gives a
     * count of 1, which exceeds the tolerance of 0, so it is a false eye.
     */
    private boolean isFalseEye(int pos, byte color) {
        if (!isLikeEye(pos, color)) {
            return false;
        }

        // 四邻齐全的点允许一个对角被对方占据，边角上的点不允许
        int false_count = 0;
        int tolerated = NEIGHBOR_CACHE.get(pos).size() == 4 ? 1 : 0;

        List<Integer> diagonals = DIAGONAL_CACHE.get(pos);
        for (int dia : diagonals) {
            if (mBoardFeature[dia] == -color) {
                // false eye
                false_count++;
            }

            if (false_count > tolerated) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a fresh array with 1 at each empty point that is a false eye for either colour;
     * occupied points stay 0.
     */
    public byte[] getFalseEyeFeature() {
        byte[] falseEyeFeature = new byte[BOARD_AREA];
        for (int i = 0; i < mBoardFeature.length; i++) {
            if (mBoardFeature[i] == EMPTY) {
                if (isFalseEye(i)) {
                    falseEyeFeature[i] = 1;
                }
            }
        }
        return falseEyeFeature;
    }

    /**
     * Builds a temporary stone with x = pos % 19 and y = pos / 19 and asks Game; the board state
     * itself is not changed here.
     */
    private boolean isSuicide(int pos, byte player) {
        Stone stone = new Stone();
        stone.color = getStoneColor(player);
        stone.intersection = new Intersection(pos % BOARD_SIZE, pos / BOARD_SIZE);
        return mGame.isSuicide(stone);
    }

    /**
     * Sensibleness is legality for the side to move, less its own eyes, evaluated for every empty
     * point.
     */
    public byte[] getSensiblenessFeature() {
        // A fresh array is built on every call; occupied points are left 0 without testing them.
        byte[] sensiblenessFeature = new byte[BOARD_AREA];
        for (int i = 0; i < mBoardFeature.length; i++) {
            if (mBoardFeature[i] == EMPTY) {
                if (isSensibleness(i)) {
                    sensiblenessFeature[i] = 1;
                }
            }
        }
        return sensiblenessFeature;
    }

    public Move getCurrentMove() {
        return mGame.getCurrentMove();
    }

    /**
     * Returns the history entry one before the head, or null when the head is at index 0 or below.
     */
    public Move getLastMove() {
        History<Move> moveHistory = mGame.getHistory();
        int curIndex = moveHistory.getHead();
        if (curIndex - 1 < 0) {
            return null;
        }
        return moveHistory.get(curIndex - 1);
    }

    /**
     * Returns the entry after the head unless the head has reached the history's max.
     */
    public Move getNextMove() {
        History<Move> moveHistory = mGame.getHistory();
        int curIndex = moveHistory.getHead();
        if (curIndex >= moveHistory.getMax()) {
            return null;
        }
        return moveHistory.get(curIndex + 1);
    }

    /**
     * Discards all state: the arrays are replaced, and a new Game and a new Zobrist hash from the
     * factory are created. Fields outside this method, such as mShouldUpdatePosSet and the ladder
     * flag, are left as they were.
     */
    public void reset() {
        mBoardFeature = new byte[BOARD_AREA];
        mHistoryFeature = new byte[BOARD_AREA];
        mLibertyFeature = new byte[BOARD_AREA];
        mCaptureSizeFeature = new byte[BOARD_AREA];
        mSelfAtariSizeFeature = new byte[BOARD_AREA];
        mLibertyAfterFeature = new byte[BOARD_AREA];

        mGame = new Game(BOARD_SIZE, mKomi);

        mZobristHash = ZobristHashFactory.create(BaseApplication.instance);

        // 预设一些数据
        for (int i = 0; i < BOARD_AREA; i++) {
            // A self-atari value of -1 means the point is not a self-atari, and a history value of
            // -1 marks a point with no stone.
            mSelfAtariSizeFeature[i] = -1;
            mHistoryFeature[i] = -1;

            // Liberties-after starts as the liberty count of a single stone on an empty board: 2
            // at the four corners (0, 18, 342, 360), 3 on the other edge points, and 4 inside.
            if (i == 0 || i == BOARD_SIZE - 1 || i == (BOARD_SIZE - 1) * BOARD_SIZE || i == BOARD_SIZE * BOARD_SIZE - 1) {
                mLibertyAfterFeature[i] = 2;
            } else if (i / BOARD_SIZE == 0 || i / BOARD_SIZE == BOARD_SIZE - 1 || i % BOARD_SIZE == 0 || i % BOARD_SIZE == BOARD_SIZE - 1) {
                mLibertyAfterFeature[i] = 3;
            } else {
                mLibertyAfterFeature[i] = 4;
            }
        }

        // Black always moves first after a reset, with no ko point and no passes.
        mActivePlayer = BLACK;
        // No ko point is marked with -1, which no on-board pos equals.
        mKOPos = -1;
        mBlackPassCount = 0;
        mWhitePassCount = 0;
    }

    /**
     * Sets one bit within the feature's group and clamps the value to the last bucket. For
     * example, a stone with 12 liberties gives fillPos 11, and min(11, 7) is 7, so the top liberty
     * bit means 8 or more.
     */
    private void setOneHot(byte[][] features, int pos, int type, int fillPos) {
        features[pos][FEATURE_START[type] + Math.min(fillPos, FEATURE_COUNT[type] - 1)] = 1;
    }

    private void setOneHot49(byte[][] features, int pos, int type, int fillPos) {
        features[pos][FEATURE_START_49[type] + Math.min(fillPos, FEATURE_COUNT_49[type] - 1)] = 1;
    }

    /**
     * Produces a 361 x 48 matrix from the cached arrays plus fresh sensibleness and
     * ladder-capture/escape-success planes. It is only as current as the last updateFeature call,
     * and ladder planes are computed for all empty points even though only legal ones are copied
     * in.
     */
    public byte[][] generateFeatures48() {
        byte[] sensiblenessFeatures = getSensiblenessFeature();
        byte[] ladderCaptureSuccessFeature = getLadderCaptureSuccessFeature();
        byte[] ladderEscapeSuccessFeature = getLadderEscapeSuccessFeature();

        byte[][] features48 = new byte[BOARD_AREA][48];

        for (int i = 0; i < mBoardFeature.length; i++) {
            if (mBoardFeature[i] == EMPTY) {
                // 空点
                features48[i][FEATURE_START[BOARD] + 2] = 1;

                // 需要判断是否合法，不合法的空点列表不用再处理
                if (isLegal(i, mActivePlayer)) {
                    // The capture size is used as is, so 0 captures sets the first capture bit;
                    // the liberties-after value is shifted down by 1, because a legal move always
                    // leaves at least one liberty.
                    setOneHot(features48, i, CAPTURE_SIZE, mCaptureSizeFeature[i]);

                    // A value of -1 (not a self-atari) sets no bit, so the whole self-atari group
                    // stays zero for that point.
                    if (mSelfAtariSizeFeature[i] > 0) {
                        setOneHot(features48, i, SELF_ATARI_SIZE, mSelfAtariSizeFeature[i] - 1);
                    }
                    // The value is the stored count minus 1. For example, a corner point on an
                    // empty board stores 2, which sets bit 36 + 1.
                    setOneHot(features48, i, LIBERTIES_AFTER, mLibertyAfterFeature[i] - 1);
                    features48[i][FEATURE_START[LADDER_CAPTURE]] = ladderCaptureSuccessFeature[i];
                    features48[i][FEATURE_START[LADDER_ESCAPE]] = ladderEscapeSuccessFeature[i];
                    features48[i][FEATURE_START[SENSIBLENESS]] = sensiblenessFeatures[i];
                }
            } else {
                // 当前走子方和对手的子
                if (mBoardFeature[i] == mActivePlayer) {
                    // Stones are encoded relative to the side to move: plane 0 for its own stones
                    // and plane 1 for the opponent's, with plane 2 reserved for empty points.
                    features48[i][FEATURE_START[BOARD]] = 1;
                } else {
                    features48[i][FEATURE_START[BOARD] + 1] = 1;
                }
                // Recent moves land in the low buckets, and anything older than the eighth bucket
                // is clamped into the last bucket.
                setOneHot(features48, i, TURNS_SINCE, mHistoryFeature[i]);
                // A 1-liberty chain sets the first liberty bit; counts of 8 or more share the last
                // one.
                setOneHot(features48, i, LIBERTIES, mLibertyFeature[i] - 1);
            }
            // 全1特征
            features48[i][FEATURE_START[ONES]] = 1;
        }
        return features48;
    }

    /**
     * Same idea as generateFeatures48 with the 49 layout, but here empty is plane 0, own stones
     * plane 1 and opponent stones plane 2. The ladder-escape slot is filled from the escape-fail
     * plane, and a false-eye plane is added.
     */
    public byte[][] generateFeatures49() {
        byte[] sensiblenessFeatures = getSensiblenessFeature();
        byte[] falseEyeFeature = getFalseEyeFeature();

        byte[] ladderCaptureSuccessFeature = getLadderCaptureSuccessFeature();
        byte[] ladderEscapeFailFeature = getLadderEscapeFailFeature();

        byte[][] features49 = new byte[BOARD_AREA][49];
        for (int i = 0; i < mBoardFeature.length; i++) {
            if (mBoardFeature[i] == EMPTY) {
                // 空点
                features49[i][FEATURE_START_49[BOARD_49]] = 1;

                // 需要判断是否合法，不合法的空点列表不用再处理
                if (isLegal(i, mActivePlayer)) {
                    // The capture, self-atari and liberties-after encoding matches the 48 layout
                    // but uses the shifted group starts from FEATURE_START_49.
                    setOneHot49(features49, i, CAPTURE_SIZE_49, mCaptureSizeFeature[i]);

                    if (mSelfAtariSizeFeature[i] > 0) {
                        setOneHot49(features49, i, SELF_ATARI_SIZE_49, mSelfAtariSizeFeature[i] - 1);
                    }
                    setOneHot49(features49, i, LIBERTIES_AFTER_49, mLibertyAfterFeature[i] - 1);
                    features49[i][FEATURE_START_49[LADDER_CAPTURE_49]] = ladderCaptureSuccessFeature[i];
                    features49[i][FEATURE_START_49[LADDER_ESCAPE_49]] = ladderEscapeFailFeature[i];
                    features49[i][FEATURE_START_49[SENSIBLENESS_49]] = sensiblenessFeatures[i];
                    features49[i][FEATURE_START_49[FALSE_EYE_49]] = falseEyeFeature[i];
                }
            } else {
                // 当前走子方和对手的子
                if (mBoardFeature[i] == mActivePlayer) {
                    // Own stones go to offset 1 and opponent stones to offset 2 here, the reverse
                    // of the 48 layout's own-at-0 order.
                    features49[i][FEATURE_START_49[BOARD_49] + 1] = 1;
                } else {
                    features49[i][FEATURE_START_49[BOARD_49] + 2] = 1;
                }

                // Unlike the 48 layout, stones older than 8 moves get no turns-since bit rather
                // than being clamped; a value of exactly 8 still maps to the last bucket through
                // the min.
                if (mHistoryFeature[i] <= 8) {
                    setOneHot49(features49, i, TURNS_SINCE_49, mHistoryFeature[i]);
                }
                setOneHot49(features49, i, LIBERTIES_49, mLibertyFeature[i] - 1);
            }
            // 全1特征
            features49[i][FEATURE_START_49[ONES_49]] = 1;
        }
        return features49;
    }

    /**
     * Prints the first 48 bytes of one point's vector to standard error, with a space before each
     * index that begins a group (0, 3, 4, 12, ...), so the groups can be read apart.
     */
    public static void printFeature48(byte[] features) {
        // 每48个对齐
        System.err.println("Feature:");
        for (int i = 0; i < 48; i++) {
            for (byte j : FEATURE_START) {
                if (i == j) {
                    System.err.print(" ");
                    break;
                }
            }
            System.err.print(features[i]);
        }
        System.err.println();
    }

    /**
     * The 49-plane variant of printFeature48, grouping by FEATURE_START_49.
     */
    public static void printFeature49(byte[] features) {
        // 每49个对齐
        System.err.println("Feature49:");
        for (int i = 0; i < 49; i++) {
            for (byte j : FEATURE_START_49) {
                if (i == j) {
                    System.err.print(" ");
                    break;
                }
            }
            System.err.print(features[i]);
        }
        System.err.println();
    }

    /**
     * The getters return the live internal arrays, so later moves change what a caller holds, and
     * writes by a caller change this board's features.
     */
    public byte[] getHistoryFeature() {
        return mHistoryFeature;
    }

    public byte[] getLibertyFeature() {
        return mLibertyFeature;
    }

    /**
     * History is rebuilt from scratch first; the other features are recomputed only for the points
     * collected in mShouldUpdatePosSet. Trial moves are made on a single clone of the game, so
     * mGame and its history are not disturbed.
     */
    public void updateFeature() {
        updateHistoryFeature();
        try {
            //避免影响当前
            Game game = mGame.clone();
            // Each recorded point is recomputed, whether it is now empty or occupied, since
            // captures and undos can turn points either way.
            for (Intersection intersection : mShouldUpdatePosSet) {
                int pos = intersection.x + intersection.y * BOARD_SIZE;
                // 空点需要更新落子后的气数、提子数目和被打吃的棋子数目
                if (mBoardFeature[pos] == EMPTY) {
                    // Illegal empty points keep whatever values they had; generateFeatures only
                    // reads these arrays for legal points.
                    if (isLegal(pos, mActivePlayer)) {
                        // 落子后的气数
                        Set<Chain> captureChains = new HashSet<>();
                        Stone stone = new Stone();
                        // 当前走棋方就是自己方，不用切换到对手
                        stone.color = getStoneColor(mActivePlayer);
                        stone.intersection = new Intersection(pos % BOARD_SIZE, pos / BOARD_SIZE);
                        // captureChains is filled with the chains removed by the trial stone; the
                        // stone's own chain is read just after, before the undo below.
                        game.addStone(stone, captureChains);
                        // 当前棋链的气数
                        Chain chain = game.getChain(stone.intersection);
                        // The liberties-after value is the liberty count of the whole merged
                        // chain, not just of the new stone.
                        mLibertyAfterFeature[pos] = (byte) chain.getLiberties().size();
                        // 提子数目
                        if (!captureChains.isEmpty()) {
                            // The capture size is the total stone count over all captured chains.
                            // For example, capturing a 2-stone chain and a 1-stone chain stores 3.
                            int captureSize = 0;
                            for (Chain captureChain : captureChains) {
                                captureSize += captureChain.size();
                            }
                            mCaptureSizeFeature[pos] = (byte) captureSize;
                        } else {
                            mCaptureSizeFeature[pos] = 0;
                        }
                        // 落子后只剩一气时被打吃的棋子数目
                        if (chain.getLiberties().size() == 1) {
                            // The stored count is the number of stones in the chain left in atari,
                            // including the new stone; all other legal points get -1.
                            mSelfAtariSizeFeature[pos] = (byte) chain.getStones().size();
                        } else {
                            mSelfAtariSizeFeature[pos] = -1;
                        }
                        // Undoing the trial move restores the clone before the next point is
                        // tried, so each trial sees the real position.
                        game.undo();
                    }
                } else {
                    // 非空点需要更新当前棋链的气数
                    Chain chain = mGame.getChain(new Intersection(pos % BOARD_SIZE, pos / BOARD_SIZE));
                    // Occupied points read their chain's liberties from the real game, not the
                    // clone.
                    mLibertyFeature[pos] = (byte) chain.getLiberties().size();
                }
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts are only incremented by passes, and are cleared by reset; undoing a pass does not
     * decrement them.
     */
    public int getWhitePassCount() {
        return mWhitePassCount;
    }

    public int getBlackPassCount() {
        return mBlackPassCount;
    }

    /**
     * Anything other than StoneColor.BLACK maps to WHITE.
     */
    public static byte getPlayer(StoneColor color) {
        return color == StoneColor.BLACK ? FeatureBoard.BLACK : FeatureBoard.WHITE;
    }

    /**
     * Any byte other than BLACK, EMPTY included, maps to StoneColor.WHITE.
     */
    public static StoneColor getStoneColor(byte player) {
        return player == FeatureBoard.BLACK ? StoneColor.BLACK : StoneColor.WHITE;
    }

    /**
     * Anything other than BLACK, EMPTY included, maps to BLACK.
     */
    public static byte getNextPlayer(byte player) {
        return player == FeatureBoard.BLACK ? FeatureBoard.WHITE : FeatureBoard.BLACK;
    }

    /**
     * 更新历史着子特征
     * 从已有的棋链上面遍历所有的棋子，每一手为一级，超过127手为127
     */
    private void updateHistoryFeature() {
        // 初始化为-1
        for (int i = 0; i < BOARD_AREA; i++) {
            // Points without a stone keep -1; only stones found in the game's chains get an age.
            mHistoryFeature[i] = -1;
        }
        // Walks every stone of every chain, so captured stones no longer in a chain are not given
        // an age.
        for (Chain chain : mGame.getChains()) {
            for (Stone stone : chain.getStones()) {
                int pos = stone.intersection.x + stone.intersection.y * BOARD_SIZE;
                // The age is head + 1 minus the stone's move number. For example, a head of 10 and
                // stone number 8 gives 3; anything above 127 is stored as 127, so the cast cannot
                // overflow.
                int offset = (mGame.getHistory().getHead() + 1) - stone.number;
                if (offset <= Byte.MAX_VALUE) {
                    mHistoryFeature[pos] = (byte) offset;
                } else {
                    mHistoryFeature[pos] = (byte) Byte.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Tests, through Game, whether the side to move playing at pos succeeds in a ladder capture;
     * illegal points, and all points when ladder support is off, give false.
     */
    public boolean isLadderCaptureSuccess(int pos) {
        if (!mSupportLadderFeature) {
            return false;
        }
        if (mSupportLadderFeature && isLegal(pos, mActivePlayer)) {
            Stone stone = new Stone();
            stone.intersection = new Intersection(pos % BOARD_SIZE, pos / BOARD_SIZE);
            stone.color = mActivePlayer == FeatureBoard.BLACK ? StoneColor.BLACK : StoneColor.WHITE;
            return mGame.isLadderCaptureSuccess(stone, null, 40);
        }
        return false;
    }

    /**
     * 追吃是否失败
     */
    public boolean isLadderCaptureFail(int pos) {
        // Same gating as isLadderCaptureSuccess, but delegates to Game.isLadderCaptureFail with
        // only the trial stone.
        if (!mSupportLadderFeature) {
            return false;
        }
        if (isLegal(pos, mActivePlayer)) {
            Stone stone = new Stone();
            stone.intersection = new Intersection(pos % BOARD_SIZE, pos / BOARD_SIZE);
            stone.color = mActivePlayer == FeatureBoard.BLACK ? StoneColor.BLACK : StoneColor.WHITE;
            return mGame.isLadderCaptureFail(stone);
        }
        return false;
    }

    /**
     * Ladder-escape counterpart of isLadderCaptureSuccess, with the same legality and support
     * checks before asking Game.
     */
    public boolean isLadderEscapeSuccess(int pos) {
        if (!mSupportLadderFeature) {
            return false;
        }
        if (isLegal(pos, mActivePlayer)) {
            Stone stone = new Stone();
            stone.intersection = new Intersection(pos % BOARD_SIZE, pos / BOARD_SIZE);
            stone.color = mActivePlayer == FeatureBoard.BLACK ? StoneColor.BLACK : StoneColor.WHITE;
            return mGame.isLadderEscapeSuccess(stone, null, 40);
        }
        return false;
    }

    /**
     * Ladder-escape counterpart of isLadderCaptureFail; generateFeatures49 uses this plane where
     * generateFeatures48 uses the success plane.
     */
    public boolean isLadderEscapeFail(int pos) {
        if (!mSupportLadderFeature) {
            return false;
        }
        if (isLegal(pos, mActivePlayer)) {
            Stone stone = new Stone();
            stone.intersection = new Intersection(pos % BOARD_SIZE, pos / BOARD_SIZE);
            stone.color = mActivePlayer == FeatureBoard.BLACK ? StoneColor.BLACK : StoneColor.WHITE;
            return mGame.isLadderEscapeFail(stone);
        }
        return false;
    }

    public byte[] getCaptureSizeFeature() {
        return mCaptureSizeFeature;
    }

    /**
     * Builds a fresh plane with 1 wherever isLadderCaptureSuccess holds; occupied points are
     * skipped and stay 0.
     */
    public byte[] getLadderCaptureSuccessFeature() {
        byte[] ladderCaptureSuccessFeature = new byte[BOARD_AREA];
        for (int i = 0; i < mBoardFeature.length; i++) {
            if (mBoardFeature[i] == EMPTY) {
                if (isLadderCaptureSuccess(i)) {
                    ladderCaptureSuccessFeature[i] = 1;
                }
            }
        }
        return ladderCaptureSuccessFeature;
    }

    /**
     * The plane is 1 at each empty point where isLadderEscapeFail holds.
     */
    public byte[] getLadderEscapeFailFeature() {
        byte[] ladderEscapeFailFeature = new byte[BOARD_AREA];
        for (int i = 0; i < mBoardFeature.length; i++) {
            if (mBoardFeature[i] == EMPTY) {
                if (isLadderEscapeFail(i)) {
                    ladderEscapeFailFeature[i] = 1;
                }
            }
        }
        return ladderEscapeFailFeature;
    }

    /**
     * The plane is 1 at each empty point where isLadderEscapeSuccess holds.
     */
    public byte[] getLadderEscapeSuccessFeature() {
        byte[] ladderEscapeSuccessFeature = new byte[BOARD_AREA];
        for (int i = 0; i < mBoardFeature.length; i++) {
            if (mBoardFeature[i] == EMPTY) {
                if (isLadderEscapeSuccess(i)) {
                    ladderEscapeSuccessFeature[i] = 1;
                }
            }
        }
        return ladderEscapeSuccessFeature;
    }

    public int getKOPos() {
        return mKOPos;
    }

    public byte[] getSelfAtariSizeFeature() {
        return mSelfAtariSizeFeature;
    }

    public byte[] getLibertyAfterFeature() {
        return mLibertyAfterFeature;
    }

    /**
     * Returns the numeric value of the Zobrist key as it stands after the last move, pass, undo or
     * redo.
     */
    public long getHash() {
        return mZobristHash.getKey().getKey();
    }

    /**
     * Redo with feature recomputation; redoInternal(false) lets a caller replay several moves and
     * recompute once at the end.
     */
    public Move redo() {
        return redoInternal(true);
    }

    /**
     * Returns null, and changes nothing here, when Game has nothing to redo. Otherwise it
     * reapplies the move to the arrays and the hash in the same way as playMoveInternal.
     */
    public Move redoInternal(boolean updateFeatures) {
        Move move = mGame.redo();
        if (move != null) {
            // The side to move is toggled rather than derived from the move, so it relies on moves
            // alternating.
            mActivePlayer = getNextPlayer(mActivePlayer);
            // The ko point is cleared first and then set only when the conditions below match, so
            // a pass or a non-ko move leaves it at -1.
            mKOPos = -1;
            Stone stone = move.getStone();
            if (stone.isPassStone()) {
                mZobristHash.applyPassingMove();
            } else {
                int pos = stone.intersection.x + stone.intersection.y * BOARD_SIZE;
                Chain chain = mGame.getChain(stone.intersection);
                Set<Chain> captureChains = move.getCaptured();

                // This is a simple ko shape: exactly one chain was captured, and the replayed
                // stone stands alone with a single liberty. The ko point is the first stone of the
                // captured chain, which for a one-stone capture is the point just emptied.
                if (captureChains.size() == 1 && chain.size() == 1 && chain.getLiberties().size() == 1) {
                    Iterator<Chain> captureIterator = captureChains.iterator();
                    if (captureIterator.hasNext()) {
                        Iterator<Stone> stoneIterator = captureIterator.next().getStones().iterator();
                        if (stoneIterator.hasNext()) {
                            Stone kostone = stoneIterator.next();
                            mKOPos = kostone.intersection.x + kostone.intersection.y * BOARD_SIZE;
                        }
                    }
                }

                // 需要更新当前棋链和提子棋链的气数
                mShouldUpdatePosSet.addAll(chain.getLiberties());
                // The new chain's stones and liberties, plus the captured stones' points, are
                // queued so their liberty and trial-move features are recomputed.
                for (Stone chainStone : chain.getStones()) {
                    mShouldUpdatePosSet.add(chainStone.intersection);
                }
                // Captured points become empty here, and their old liberty counts are zeroed until
                // updateFeature refreshes them.
                for (Chain captureChain : captureChains) {
                    mShouldUpdatePosSet.addAll(captureChain.getLiberties());
                    // 提子的棋链位置置0
                    for (Stone captureStone : captureChain.getStones()) {
                        int index = captureStone.intersection.x + captureStone.intersection.y * BOARD_SIZE;
                        mBoardFeature[index] = EMPTY;
                        mLibertyFeature[index] = 0;
                        mShouldUpdatePosSet.add(captureStone.intersection);
                    }
                }
                // 要落子的位置置为正确的子，气数、提子数目和自填气数都可以不管（在之后更新）
                mBoardFeature[pos] = getPlayer(stone.color);
                mLibertyAfterFeature[pos] = 0;
                mCaptureSizeFeature[pos] = 0;
                mSelfAtariSizeFeature[pos] = -1;

                // 更新hash
                mZobristHash.applyMove(stone.intersection.x, stone.intersection.y, getStateIndex(pos));
                updateHashIfCaptures(stone.number, captureChains);
            }
            if (updateFeatures) {
                updateFeature();
            }
        }
        return move;
    }

    /**
     * Undo with feature recomputation; undoInternal(false) defers it.
     */
    public Pair<Move, Chain> undo() {
        return undoInternal(true);
    }

    /**
     * Returns null when Game has nothing to undo. Otherwise it returns the reverted move paired
     * with a chain from Game, which is used to queue the points whose features change.
     */
    public Pair<Move, Chain> undoInternal(boolean updateFeatures) {
        // Game is rolled back first, so the history read below already reflects the position
        // before the reverted move.
        Pair<Move, Chain> pair = mGame.undo();
        if (pair != null) {
            mActivePlayer = getNextPlayer(mActivePlayer);
            // After undoing, the ko point is taken from the move now at the head of the history,
            // or cleared if it has none or there is no move left.
            Move move = mGame.getHistory().readLatest();
            // The ko point is recomputed from the move now latest in the history, so undoing back
            // into a ko restores it.
            mKOPos = -1;
            if (move != null) {
                Intersection ko = move.getKO();
                if (ko != null) {
                    mKOPos = ko.x + ko.y * BOARD_SIZE;
                } else {
                    mKOPos = -1;
                }
            }
            // A reverted pass only toggles the pass component of the hash; the pass counters and
            // board arrays are untouched.
            Move revertedMove = pair.first;
            Stone stone = revertedMove.getStone();
            if (stone.isPassStone()) {
                mZobristHash.applyPassingMove();
            } else {
                Chain chain = pair.second;

                int pos = stone.intersection.x + stone.intersection.y * BOARD_SIZE;
                Set<Chain> captureChains = revertedMove.getCaptured();

                // 更新hash
                mZobristHash.applyMove(stone.intersection.x, stone.intersection.y, getStateIndex(pos));
                // The hash is updated before the board arrays are restored. The reverted point
                // therefore still reads as the stone's colour and the captured points as empty,
                // the same values playMoveInternal and redoInternal applied.
                updateHashIfCaptures(stone.number, captureChains);

                // 更新棋盘数据：要悔棋位置置0，需要更新该棋链的气数
                mBoardFeature[pos] = EMPTY;
                // The vacated point gets liberty 0 until it is recomputed as an empty point by
                // updateFeature.
                mLibertyFeature[pos] = 0;

                // 回退时需要更新刚回退点棋链和相邻遍历棋链的气（刚刚填上气的那个棋链），以及其他一些特征
                mShouldUpdatePosSet.addAll(chain.getLiberties());
                for (Stone chainStone : chain.getStones()) {
                    mShouldUpdatePosSet.add(chainStone.intersection);
                }
                // Captured stones are put back with their own colours, and their trial-move
                // features are reset to the values used for occupied points.
                for (Chain captureChain : captureChains) {
                    mShouldUpdatePosSet.addAll(captureChain.getLiberties());
                    // 提子的棋链位置置为正确的颜色
                    for (Stone captureStone : captureChain.getStones()) {
                        int captureIndex = captureStone.intersection.x + captureStone.intersection.y * BOARD_SIZE;
                        mBoardFeature[captureIndex] = getPlayer(captureStone.color);
                        // 将原有数据置为无用值，之后更新时更新
                        mLibertyAfterFeature[captureIndex] = 0;
                        mCaptureSizeFeature[captureIndex] = 0;
                        mSelfAtariSizeFeature[captureIndex] = -1;
                        mShouldUpdatePosSet.add(captureStone.intersection);
                    }
                }
            }
            if (updateFeatures) {
                updateFeature();
            }
        }
        return pair;
    }

    /**
     * 将被提的子计入hash，并按提子数目更新手数hash
     */
    private void updateHashIfCaptures(int moveNumber, Set<Chain> captures) {
        // Does nothing when there are no captures; otherwise it toggles each captured point at its
        // current state index and then applies a move number advanced by one per captured stone.
        // For example, move 30 capturing 2 stones applies move number 32.
        if (!captures.isEmpty()) {
            int moveNum = moveNumber;
            for (Chain c : captures) {
                for (Stone s : c.getStones()) {
                    int stonePos = s.intersection.x
                            + s.intersection.y * BOARD_SIZE;
                    mZobristHash.applyMove(s.intersection.x,
                            s.intersection.y, getStateIndex(stonePos));
                    moveNum++;
                }
            }
            mZobristHash.applyMoveNumber(moveNum);
        }
    }

    /**
     * Plays a stone at column x, row y and recomputes features; returns false and changes nothing
     * if the move is illegal.
     */
    public boolean playMove(int x, int y, byte player, Set<Chain> captures) {
        return playMoveInternal(x, y, player, captures, true);
    }

    public boolean playMove(int pos, byte player, Set<Chain> captures) {
        return playMoveInternal(pos, player, captures, true);
    }

    /**
     * Converts x, y to pos = x + y * 19 and delegates, so x must be 0..18 for the index to mean
     * that point.
     */
    public boolean playMoveInternal(int x, int y, byte player, Set<Chain> captures, boolean updateFeatures) {
        int pos = x + y * BOARD_SIZE;
        return playMoveInternal(pos, player, captures, updateFeatures);
    }

    /**
     * Validates the move, plays it in Game, mirrors the result into the arrays, queues the
     * affected points, optionally recomputes features, and finally updates the hash. captures is
     * handed to Game.addStone and afterwards read as the set of removed chains.
     */
    public boolean playMoveInternal(int pos, byte player, Set<Chain> captures, boolean updateFeatures) {
        // 判断当前落子是否合法
        if (!isLegal(pos, player)) {
            return false;
        }

        // The side to move is set to the opponent of the given player, not toggled, so a caller
        // may play either colour out of turn.
        mActivePlayer = getNextPlayer(player);

        Stone addedData = new Stone();
        addedData.color = getStoneColor(player);
        addedData.intersection = new Intersection(pos % BOARD_SIZE, pos / BOARD_SIZE);
        // The stone's number is assigned only after addStone, from the game's current move number.
        mGame.addStone(addedData, captures);

        addedData.number = getCurrentMoveNumber();

        // The ko point comes from the move Game just recorded; if that move has no ko, it is
        // cleared to -1.
        Move move = mGame.getHistory().readLatest();
        if (move != null) {
            Intersection ko = move.getKO();
            if (ko != null) {
                mKOPos = ko.x + ko.y * BOARD_SIZE;
            } else {
                mKOPos = -1;
            }
        }

        // 需要更新当前棋链和提子棋链的气数
        Chain chain = mGame.getChain(addedData.intersection);
        // The new chain's liberties and stones are queued, so that merged chains and shortened
        // liberties are all refreshed.
        mShouldUpdatePosSet.addAll(chain.getLiberties());
        for (Stone stone : chain.getStones()) {
            mShouldUpdatePosSet.add(stone.intersection);
        }
        // Each captured stone's point becomes empty with liberty 0 and is queued; the liberties of
        // the captured chains are queued too.
        for (Chain captureChain : captures) {
            mShouldUpdatePosSet.addAll(captureChain.getLiberties());
            // 提子的棋链位置置0
            for (Stone captureStone : captureChain.getStones()) {
                int captureIndex = captureStone.intersection.x + captureStone.intersection.y * BOARD_SIZE;
                mBoardFeature[captureIndex] = EMPTY;
                mLibertyFeature[captureIndex] = 0;
                mShouldUpdatePosSet.add(captureStone.intersection);
            }
        }
        // 要落子的位置置为正确的子，气数、提子数目和自填气数都可以不管（在之后更新）
        mBoardFeature[pos] = player;
        // The new stone's trial-move features are set to the values used for occupied points,
        // since those features only apply to empty points.
        mLibertyAfterFeature[pos] = 0;
        mCaptureSizeFeature[pos] = 0;
        mSelfAtariSizeFeature[pos] = -1;

        // The features are recomputed before the hash is updated; updateFeature does not read the
        // hash, so this order does not affect either result.
        if (updateFeatures) {
            updateFeature();
        }

        // 更新hash
        mZobristHash.applyMove(addedData.intersection.x, addedData.intersection.y, getStateIndex(pos));
        // Captured stones' points are already EMPTY in mBoardFeature here, so each is applied with
        // state index 0.
        updateHashIfCaptures(addedData.number, captures);
        return true;
    }

    public void playPassMove(byte player) {
        playPassMoveInternal(player, true);
    }

    /**
     * A pass is always accepted and needs no legality check. It hands the turn to the other side,
     * counts the pass, records a pass stone in Game, clears any ko and toggles the pass component
     * of the hash.
     */
    public void playPassMoveInternal(byte player, boolean updateFeatures) {
        mActivePlayer = getNextPlayer(player);
        if (player == BLACK) {
            mBlackPassCount++;
        } else {
            mWhitePassCount++;
        }
        Stone passStone = new Stone();
        passStone.color = getStoneColor(player);
        // The pass stone's number is set after it is recorded, as with normal moves.
        mGame.addPassStone(passStone);

        passStone.number = getCurrentMoveNumber();

        // A pass always clears the ko restriction.
        mKOPos = -1;
        if (updateFeatures) {
            updateFeature();
        }

        // 更新hash
        mZobristHash.applyPassingMove();
    }

    /**
     * Returns the live stone array (BLACK, WHITE or EMPTY per point), not a copy.
     */
    public byte[] getBoard() {
        return mBoardFeature;
    }

    public int getCurrentMoveNumber() {
        return mGame.getCurrentMoveNumber();
    }

    /**
     * Matches the three values getStateIndex can return.
     */
    public int getNumPositionStates() {
        // empty, black, white
        return 3;
    }

    /**
     * Makes the copy independent for play: the Game, every feature array and the pending-update
     * set are rebuilt for the copy, so moves on the clone do not touch this board.
     */
    @Override
    public FeatureBoard clone() throws CloneNotSupportedException {
        // The shallow copy carries the primitive fields over unchanged: komi, ko point, side to
        // move, pass counts and ladder flag.
        FeatureBoard cloneBoard = (FeatureBoard) super.clone();
        // 深拷贝对局
        cloneBoard.mGame = mGame.clone();
        // 重新构造 ZobristHash，复制当前 key
        cloneBoard.mZobristHash = new ZobristHash(mZobristHash.getBoardSize(), mZobristHash.getPassHash(), mZobristHash.getBoardHashTable(), mZobristHash.getKey().copy());
        // Array clone gives each board its own bytes, so later incremental writes stay separate.
        cloneBoard.mBoardFeature = mBoardFeature.clone();
        cloneBoard.mHistoryFeature = mHistoryFeature.clone();
        cloneBoard.mLibertyFeature = mLibertyFeature.clone();
        cloneBoard.mCaptureSizeFeature = mCaptureSizeFeature.clone();
        cloneBoard.mSelfAtariSizeFeature = mSelfAtariSizeFeature.clone();
        cloneBoard.mLibertyAfterFeature = mLibertyAfterFeature.clone();
        // The clone gets its own set holding cloned intersections, so queued points added on one
        // board do not appear on the other.
        cloneBoard.mShouldUpdatePosSet = new CopyOnWriteArraySet<>();
        for (Intersection intersection : mShouldUpdatePosSet) {
            cloneBoard.mShouldUpdatePosSet.add(intersection.clone());
        }
        return cloneBoard;
    }
}
