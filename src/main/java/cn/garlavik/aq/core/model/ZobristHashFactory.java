package cn.garlavik.aq.core.model;

import android.content.Context;

import java.util.Random;

/**
 * Makes the Zobrist hash of an empty 19x19 board. The random table comes from a fixed seed, so
 * keys stay the same from run to run (the network cache keeps them).
 */
public class ZobristHashFactory {

    private static final int BOARD_SIZE = 19;
    private static long[][] sTable;
    private static long sPassHash;

    /**
     * Synchronized so the shared table is filled once, even when the first calls come from several
     * threads.
     */
    public static synchronized ZobristHash create(Context context) {
        if (sTable == null) {
            Random random = new Random(19);
            long[][] table = new long[BOARD_SIZE * BOARD_SIZE][3];
            for (long[] point : table) {
                for (int state = 0; state < point.length; state++) {
                    point[state] = random.nextLong();
                }
            }
            // Drawn after the table from the same seeded sequence, so changing the draw order or
            // table size changes every key.
            sPassHash = random.nextLong();
            sTable = table;
        }
        // Each hash gets its own key starting at 0, but all of them share one table.
        return new ZobristHash(BOARD_SIZE, sPassHash, sTable, new ZobristHash.HashKey(0));
    }
}
