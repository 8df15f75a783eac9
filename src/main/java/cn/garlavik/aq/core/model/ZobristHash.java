/*
 * Keeps a position key current by xor-ing table numbers into one shared HashKey. applyMove adds a
 * point and state, applyPassingMove adds a pass, and applyMoveNumber adds a move count. Because
 * xor undoes itself, making the same call twice puts the key back as it was.
 */
package cn.garlavik.aq.core.model;

import java.io.Serializable;

/**
 * A Zobrist hash of a position: random numbers per point and state (0 empty, 1 black,
 * 2 white) and one for passing, xor-ed into a key.
 */
public class ZobristHash implements Serializable {

    private final int mBoardSize;
    private final long mPassHash;
    private final long[][] mBoardHashTable;
    /**
     * The key object is changed in place, so every holder of getKey() sees each applied move.
     */
    private final HashKey mKey;

    public ZobristHash(int boardSize, long passHash, long[][] boardHashTable, HashKey key) {
        mBoardSize = boardSize;
        mPassHash = passHash;
        mBoardHashTable = boardHashTable;
        mKey = key;
    }

    public int getBoardSize() {
        return mBoardSize;
    }

    public long getPassHash() {
        return mPassHash;
    }

    public long[][] getBoardHashTable() {
        return mBoardHashTable;
    }

    public HashKey getKey() {
        return mKey;
    }

    public void applyMove(int x, int y, int state) {
        // The row is x + y * boardSize, so point (3, 2) on a 19 board uses row 41, and the state
        // picks the column.
        mKey.mKey ^= mBoardHashTable[x + y * mBoardSize][state];
    }

    public void applyPassingMove() {
        mKey.mKey ^= mPassHash;
    }

    public void applyMoveNumber(int moveNumber) {
        mKey.mKey ^= moveNumber * 0x9E3779B97F4A7C15L;
    }

    public static class HashKey implements Serializable {

        private long mKey;

        public HashKey(long key) {
            mKey = key;
        }

        public long getKey() {
            return mKey;
        }

        /**
         * Gives a separate object, so later xors on this key leave the copy unchanged.
         */
        public HashKey copy() {
            return new HashKey(mKey);
        }
    }
}
