package cn.garlavik.lib.game.board.go.territory;

import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.go.GoBoard;

import java.util.LinkedList;

/**
 * The dead stones of each colour, as GoAnalyzer last found them on the board.
 */
public class TerritoryTracker {

    private final GoBoard board;
    private final LinkedList<BoardPoint> deadBlack = new LinkedList<>();
    private final LinkedList<BoardPoint> deadWhite = new LinkedList<>();

    public TerritoryTracker(GoBoard board) {
        this.board = board;
    }

    public void update() {
        deadBlack.clear();
        deadWhite.clear();
        for (BoardPoint p : board.getDeadStones()) {
            // A dead point may have been emptied since the analysis; it is left out of both lists.
            if (p.getPiece() == null) {
                continue;
            }
            (p.getPiece().isOwnedByPlayer1() ? deadBlack : deadWhite).add(p);
        }
    }

    /**
     * @return the points of the dead stones of one colour
     */
    public LinkedList<BoardPoint> getDeadStones(boolean black) {
        // A copy, so callers may change it freely; it reflects the last update, not later
        // analyses.
        return new LinkedList<>(black ? deadBlack : deadWhite);
    }
}
