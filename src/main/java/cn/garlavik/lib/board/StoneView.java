package cn.garlavik.lib.board;

/**
 * A stone as drawn by a BoardView: the number shown on it and whether it is shown.
 */
public class StoneView {

    public final Stone stone;
    /**
     * Starts as the stone's own number; setNumber changes only this drawn copy, never
     * stone.number.
     */
    int number;
    boolean drawNumber;
    /**
     * Below 1 while a removed stone fades out.
     */
    float alpha = 1f;

    private final BoardView board;

    StoneView(BoardView board, Stone stone, boolean drawNumber) {
        this.board = board;
        this.stone = stone;
        this.number = stone.number;
        this.drawNumber = drawNumber;
    }

    public void setNumber(int number) {
        this.number = number;
        board.postInvalidate();
    }

    /**
     * Like setNumber, this asks the board to redraw, so no further call is needed.
     */
    public void setDrawNumber(boolean drawNumber) {
        this.drawNumber = drawNumber;
        board.postInvalidate();
    }
}
