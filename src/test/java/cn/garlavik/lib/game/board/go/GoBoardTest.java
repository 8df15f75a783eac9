package cn.garlavik.lib.game.board.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;

import org.junit.Test;

public class GoBoardTest {

    /**
     * Returns false when the board refuses the move. Colours need not alternate; each call names
     * its own.
     */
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
        // Row 0 is off the board, so black at (2, 2) fills the last liberty of the white pair.
        assertTrue(play(board, 2, 2, true));
        assertTrue(empty(board, 1, 1));
        assertTrue(empty(board, 1, 2));
        board.undo();
        assertFalse(empty(board, 1, 1));
        assertFalse(board.getPosition(1, 2).getPiece().isOwnedByPlayer1());
        assertTrue(empty(board, 2, 2));
        // Positions count from 1: row 0 has no position, and (9, 9) is played later on a 9 board.
        assertNull(board.getPosition(0, 1));
    }

    @Test
    public void refusesOccupiedSuicideAndKoRetake() {
        GoBoard board = new GoBoard(9, 0);
        // white ring around (1,1): a black stone there has no liberty and takes nothing
        play(board, 1, 2, false);
        play(board, 2, 1, false);
        // The only neighbours of (1, 1) are the white stones and the edge.
        assertFalse(play(board, 1, 1, true));
        assertFalse(play(board, 1, 2, true));
        // Refused moves leave no entry in the move list.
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
        // The lone white stone at (3, 4) loses its last liberty. The capturing black stone is left
        // with (3, 4) as its only liberty.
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
}
