package cn.garlavik.lib.game.board.common.board;

import java.io.Serializable;

/**
 * One point of the board, 1-based row and column, holding a piece or nothing.
 */
public class BoardPoint implements Serializable {

    /**
     * 1-based, as GoBoard creates them, and fixed for the life of the point.
     */
    private final int row;
    private final int col;
    /**
     * Null when empty; GoBoard sets and clears it as stones are played, captured and taken back.
     */
    private GamePiece piece;

    public BoardPoint(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /**
     * @return the piece here, null when the point is empty
     */
    public GamePiece getPiece() {
        return piece;
    }

    public void setPiece(GamePiece piece) {
        this.piece = piece;
    }
}
