/*
 * An unchangeable record of where and for which colour a move was played, built only through the
 * static factories; only the win ratio and used time can be set afterwards. GoBoard.makeMove and
 * undo check the pass and resignation flags before they use the row and column, so the 0, 0 of
 * those moves never reaches the board.
 */
package cn.garlavik.lib.game.board.go.move;

import cn.garlavik.lib.game.board.common.geometry.IntLocation;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;

import java.io.Serializable;

/**
 * One move of a game: a stone at a 1-based row and column, a pass or a resignation, with the
 * engine's win ratio (negative when unknown) and the thinking time the graphs show.
 */
public class MoveFactory implements Serializable {

    private final int row;
    private final int col;
    private final boolean black;
    private final boolean pass;
    private final boolean resign;
    private float winRatio = -1;
    /**
     * Stays 0 until setUsedTime is called.
     */
    private long usedTime;

    private MoveFactory(int row, int col, boolean black, boolean pass, boolean resign) {
        this.row = row;
        this.col = col;
        this.black = black;
        this.pass = pass;
        this.resign = resign;
    }

    public static MoveFactory createMove(IntLocation location, GoStone stone) {
        return createMove(location.getRow(), location.getCol(), stone);
    }

    /**
     * Only the stone's colour is kept; GoBoard places a new stone of that colour when the move is
     * made.
     */
    public static MoveFactory createMove(int row, int col, GoStone stone) {
        return new MoveFactory(row, col, stone.isOwnedByPlayer1(), false, false);
    }

    public static MoveFactory createPassMove(boolean isBlack) {
        return new MoveFactory(0, 0, isBlack, true, false);
    }

    public static MoveFactory createResignMove(boolean isBlack) {
        return new MoveFactory(0, 0, isBlack, false, true);
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return col;
    }

    public boolean isBlack() {
        return black;
    }

    public boolean isPassMove() {
        return pass;
    }

    public boolean isResignation() {
        return resign;
    }

    public float getWinRatio() {
        return winRatio;
    }

    public void setWinRatio(float winRatio) {
        this.winRatio = winRatio;
    }

    public long getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(long usedTime) {
        this.usedTime = usedTime;
    }
}
