/*
 * Holds what GoBoard.getGroup gathers in its flood fill: stones in the order they are reached, and
 * empty neighbours as liberties. Both sets are handed out live, so callers fill and read them
 * directly.
 */
package cn.garlavik.lib.game.board.go.elements.position;

import cn.garlavik.lib.game.board.common.board.BoardPoint;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A chain of connected stones of one colour and its liberties.
 */
public class GoGroup {

    private final boolean black;
    private final Set<BoardPoint> stones = new LinkedHashSet<>();
    private final Set<BoardPoint> liberties = new LinkedHashSet<>();

    public GoGroup(boolean black) {
        this.black = black;
    }

    public boolean isBlack() {
        return black;
    }

    public Set<BoardPoint> getStones() {
        return stones;
    }

    public Set<BoardPoint> getLiberties() {
        return liberties;
    }
}
