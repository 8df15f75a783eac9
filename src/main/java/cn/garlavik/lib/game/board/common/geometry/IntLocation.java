package cn.garlavik.lib.game.board.common.geometry;

import java.io.Serializable;

/**
 * A 1-based row and column on a board.
 */
public class IntLocation implements Serializable {

    private final int row;
    private final int col;

    /**
     * No range check here; GoBoard.getPosition returns null for points off the board.
     */
    public IntLocation(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
