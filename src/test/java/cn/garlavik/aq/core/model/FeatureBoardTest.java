/*
 * Checks FeatureBoard's rules and feature planes on the 19×19 board: captures, the ko point and
 * its ban on an immediate retake, suicide, undo and redo, reset, the capture and sensibleness
 * features, and that the 49 feature planes read from two threads match those from one. Most tests
 * build the ko with koBoard through direct playMove calls. They then step through undo, redo,
 * passes or further moves and read the board array, the ko position, the pass count or the
 * features.
 */
package cn.garlavik.aq.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.garlavik.lib.board.Intersection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeatureBoardTest {

    private static final byte B = FeatureBoard.BLACK;
    private static final byte W = FeatureBoard.WHITE;

    /**
     * Flattens a point to its board array index, row after row of 19: (3,2) gives 3 + 2*19 = 41,
     * the value getKOPos reports for this ko.
     */
    private static int pos(int x, int y) {
        return x + y * 19;
    }

    /**
     * Plays a stone and drops the set that playMove fills with captured chains; the tests assert
     * its flag as true for moves that go on the board.
     */
    private static boolean play(FeatureBoard board, int x, int y, byte player) {
        return board.playMove(x, y, player, new HashSet<>());
    }

    /** Black takes the white stone at (3,2) in a ko shape. */
    private static FeatureBoard koBoard() {
        FeatureBoard board = new FeatureBoard(7.5f);
        play(board, 3, 1, B);
        play(board, 4, 1, W);
        play(board, 2, 2, B);
        play(board, 5, 2, W);
        play(board, 3, 3, B);
        play(board, 4, 3, W);
        // A black move away from the shape, so that white plays (3,2) next, in turn.
        play(board, 10, 10, B);
        play(board, 3, 2, W);
        Set<Chain> captured = new HashSet<>();
        // (3,2) now has black on all four sides, at (3,1), (2,2), (3,3) and (4,2), so the lone
        // white stone is taken and (3,2) becomes the ko point.
        assertTrue(board.playMove(4, 2, B, captured));
        assertEquals(1, captured.size());
        return board;
    }

    @Test
    public void capturesKoAndSuicide() {
        FeatureBoard board = koBoard();
        assertEquals(FeatureBoard.EMPTY, board.getBoard()[pos(3, 2)]);
        assertEquals(1, board.getGame().getBlacksCaptures());
        // the retake is refused until a move elsewhere
        assertFalse(board.isLegal(pos(3, 2), W));
        // White plays elsewhere and black answers, which lifts the ban, so the retake at (3,2)
        // captures the black stone at (4,2), now surrounded by white.
        play(board, 15, 15, W);
        play(board, 15, 3, B);
        assertTrue(play(board, 3, 2, W));
        assertEquals(FeatureBoard.EMPTY, board.getBoard()[pos(4, 2)]);
        // occupied and suicide points
        assertFalse(board.isLegal(pos(3, 2), B));
        FeatureBoard corner = new FeatureBoard(7.5f);
        // White at (1,0) and (0,1) leave the corner no liberty: black there would be suicide,
        // while white there joins its own stones.
        play(corner, 1, 0, W);
        play(corner, 0, 1, W);
        assertFalse(corner.isLegal(pos(0, 0), B));
        assertTrue(corner.isLegal(pos(0, 0), W));
    }

    @Test
    public void undoAndRedoKeepTheKoPoint() {
        FeatureBoard board = koBoard();
        // White's move ends the ko; the two undos take it and black's capture back, restoring the
        // white stone and clearing the ko point.
        play(board, 15, 15, W);
        board.undo();
        board.undo();
        assertEquals(W, board.getBoard()[pos(3, 2)]);
        assertEquals(-1, board.getKOPos());
        board.redo();
        assertEquals(pos(3, 2), board.getKOPos());
        assertFalse(board.isLegal(pos(3, 2), W));
        // redoing the next move ends the ko
        board.redo();
        assertEquals(-1, board.getKOPos());
        assertTrue(board.isLegal(pos(3, 2), B));
        assertTrue(board.getGame().getChain(new Intersection(4, 2)).getLiberties().contains(new Intersection(3, 2)));
    }

    @Test
    public void resetLeavesNoKoPointNorPasses() {
        // black passes, then takes the ko
        FeatureBoard board = koBoard();
        // Takes back the capture so that black can pass and take the ko again, leaving a ko point
        // and a pass count for reset to clear.
        board.undo();
        board.playPassMove(B);
        play(board, 4, 2, B);
        board.reset();
        assertEquals(0, board.getBlackPassCount());
        assertTrue(board.isLegal(pos(3, 2), W));
    }

    @Test
    public void featuresOfACaptureAndOfAnOwnEye() {
        // black to move again, where (4,2) takes one stone: the second plane of the capture block
        FeatureBoard board = koBoard();
        // With the capture taken back, the white stone at (3,2) is in atari again, so black at
        // (4,2) would take exactly one stone.
        board.undo();
        byte[] capture = board.generateFeatures49()[pos(4, 2)];
        assertEquals(0, capture[21]);
        assertEquals(1, capture[22]);
        // black's own eye in the corner is legal but not sensible
        FeatureBoard eye = new FeatureBoard(7.5f);
        // These three black stones seal the corner point (0,0) as black's own eye.
        play(eye, 1, 0, B);
        play(eye, 0, 1, B);
        play(eye, 1, 1, B);
        play(eye, 10, 10, W);
        assertEquals(0, eye.getSensiblenessFeature()[pos(0, 0)]);
        assertEquals(1, eye.getSensiblenessFeature()[pos(5, 5)]);
    }

    /** The search reads one board from its policy and value threads at once. */
    @Test
    public void featuresReadFromTwoThreadsAtOnce() throws Exception {
        FeatureBoard board = new FeatureBoard(7.5f);
        // The fixed seed makes the 150 random moves the same on every run; each point is drawn
        // again until it is legal for the side to move.
        Random random = new Random(3);
        byte player = B;
        for (int m = 0; m < 150; m++) {
            int p;
            do {
                p = random.nextInt(361);
            } while (!board.isLegal(p, player));
            board.playMove(p, player, new HashSet<>());
            player = FeatureBoard.getNextPlayer(player);
        }
        // The single-threaded result is the reference that each of the 20 tasks, run two at a time
        // on the pool, must equal plane for plane.
        byte[][] expected = board.generateFeatures49();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<byte[][]>> results = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            results.add(pool.submit(board::generateFeatures49));
        }
        for (Future<byte[][]> result : results) {
            assertArrayEquals(expected, result.get());
        }
        pool.shutdown();
    }
}
