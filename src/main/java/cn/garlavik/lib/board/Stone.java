package cn.garlavik.lib.board;

import java.io.Serializable;

/**
 * A stone placed on the board; a pass stone has no intersection.
 */
public class Stone implements Serializable {

    public StoneColor color;
    public Intersection intersection;
    public int number;

    public boolean isPassStone() {
        // BoardView never stores or draws a pass stone.
        return intersection == null;
    }
}
