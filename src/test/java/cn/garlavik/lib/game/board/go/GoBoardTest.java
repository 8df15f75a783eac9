package cn.garlavik.lib.game.board.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.garlavik.aq.util.MatrixUtils;
import cn.garlavik.lib.game.board.common.board.BoardPoint;
import cn.garlavik.lib.game.board.go.analysis.GoAnalyzer;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.game.board.go.territory.TerritoryTracker;

import org.junit.Test;

import java.util.LinkedList;

public class GoBoardTest {

    private static boolean play(GoBoard board, int row, int col, boolean black) {
        return board.makeMove(MoveFactory.createMove(row, col, new GoStone(black)));
    }

    private static boolean empty(GoBoard board, int row, int col) {
        return board.getPosition(row, col).getPiece() == null;
    }

    @Test
    public void capturesAndUndoPutsThemBack() {
        GoBoard board = new GoBoard(9, 0);
        play(board, 1, 1, false);
        play(board, 1, 2, false);
        play(board, 1, 3, true);
        play(board, 2, 1, true);
        assertTrue(play(board, 2, 2, true));
        assertTrue(empty(board, 1, 1));
        assertTrue(empty(board, 1, 2));
        board.undo();
        assertFalse(empty(board, 1, 1));
        assertFalse(board.getPosition(1, 2).getPiece().isOwnedByPlayer1());
        assertTrue(empty(board, 2, 2));
        assertNull(board.getPosition(0, 1));
    }

    @Test
    public void refusesOccupiedSuicideAndKoRetake() {
        GoBoard board = new GoBoard(9, 0);
        // white ring around (1,1): a black stone there has no liberty and takes nothing
        play(board, 1, 2, false);
        play(board, 2, 1, false);
        assertFalse(play(board, 1, 1, true));
        assertFalse(play(board, 1, 2, true));
        assertEquals(2, board.getMoves().size());

        // ko shape: black takes the white stone at (3,4), white can't retake at once
        GoBoard ko = new GoBoard(9, 0);
        play(ko, 2, 4, true);
        play(ko, 3, 3, true);
        play(ko, 4, 4, true);
        play(ko, 2, 5, false);
        play(ko, 3, 6, false);
        play(ko, 4, 5, false);
        play(ko, 3, 4, false);
        assertTrue(play(ko, 3, 5, true));
        assertTrue(empty(ko, 3, 4));
        assertFalse(play(ko, 3, 4, false));
        // after a move elsewhere the retake is allowed, and it takes the black stone
        assertTrue(ko.makeMove(MoveFactory.createPassMove(false)));
        play(ko, 9, 9, true);
        assertTrue(play(ko, 3, 4, false));
        assertTrue(empty(ko, 3, 5));
        // undo brings back the ko: the retake is refused again
        ko.undo();
        ko.undo();
        ko.undo();
        assertFalse(play(ko, 3, 4, false));
    }

    /**
     * A finished 19x19 game: black owns the left, white the right, where a lone black stone
     * is dead. Counted as the score code does: living stones and what they surround.
     */
    @Test
    public void scoresFinishedPositionWithoutDeadStones() {
        GoBoard board = new GoBoard(19, 0);
        for (int row = 1; row <= 19; row++) {
            play(board, row, 10, true);
            play(board, row, 11, false);
        }
        play(board, 5, 15, false);
        play(board, 10, 16, true);

        new GoAnalyzer(board).analyze();
        TerritoryTracker tracker = new TerritoryTracker(board);
        tracker.update();
        LinkedList<BoardPoint> deadBlack = tracker.getDeadStones(true);
        LinkedList<BoardPoint> deadWhite = tracker.getDeadStones(false);
        assertEquals(1, deadBlack.size());
        assertTrue(deadWhite.isEmpty());

        int[][] stones = new int[19][19];
        for (int i = 0; i < 19; i++) {
            for (int j = 0; j < 19; j++) {
                BoardPoint p = board.getPosition(i + 1, j + 1);
                if (p.getPiece() != null) {
                    if (p.getPiece().isOwnedByPlayer1() && !deadBlack.contains(p)) {
                        stones[i][j] = 1;
                    } else if (!p.getPiece().isOwnedByPlayer1() && !deadWhite.contains(p)) {
                        stones[i][j] = -1;
                    }
                }
            }
        }
        float[][] owner = MatrixUtils.toFloatMatrix(stones);
        int black = 0;
        int white = 0;
        for (float[] row : owner) {
            for (float v : row) {
                if (v > 0.25f) {
                    black++;
                } else if (v < -0.25f) {
                    white++;
                }
            }
        }
        assertEquals(10 * 19, black);
        assertEquals(9 * 19, white);
    }
}
