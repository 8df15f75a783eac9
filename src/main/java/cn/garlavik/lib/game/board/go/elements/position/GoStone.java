package cn.garlavik.lib.game.board.go.elements.position;

import cn.garlavik.lib.game.board.common.board.GamePiece;

/**
 * A black or white Go stone.
 */
public class GoStone extends GamePiece {

    /**
     * Black is player 1, so true means black.
     */
    public GoStone(boolean isBlack) {
        super(isBlack);
    }
}
