package cn.garlavik.lib.game.board.common.board;

import java.io.Serializable;

/**
 * A piece owned by player 1 (black) or player 2 (white).
 */
public class GamePiece implements Serializable {

    /**
     * True for black; GoStone passes its isBlack flag straight through.
     */
    private final boolean ownedByPlayer1;

    public GamePiece(boolean ownedByPlayer1) {
        this.ownedByPlayer1 = ownedByPlayer1;
    }

    public boolean isOwnedByPlayer1() {
        return ownedByPlayer1;
    }
}
