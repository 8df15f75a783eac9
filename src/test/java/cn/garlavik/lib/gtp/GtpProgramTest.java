/*
 * Robolectric tests of the GTP layer. GtpCoordinates converts between board points and GTP
 * vertices in both directions, and GtpProgram drives GNU Go as a child process. The engine test
 * connects, sets up a 9x9 board, plays, asks for a move and a board drawing, then releases the
 * process and checks a command sent after that.
 */
package cn.garlavik.lib.gtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GtpProgramTest {

    @Test
    public void coordinatesBothWays() {
        assertEquals("A19", GtpCoordinates.toVertex(new Point(0, 0), 19));
        // Columns skip I, so x 8 is J, and rows count from the bottom, so y 18 on a 19 board is
        // row 1.
        assertEquals("J1", GtpCoordinates.toVertex(new Point(8, 18), 19));
        // (-1, -1) stands for pass and (-3, -3) for resign, in both directions.
        assertEquals("pass", GtpCoordinates.toVertex(new Point(-1, -1), 19));
        assertEquals("resign", GtpCoordinates.toVertex(new Point(-3, -3), 19));
        // Parsing ignores letter case, so "q16" gives (15, 3).
        assertEquals(new Point(15, 3), GtpCoordinates.toPoint("q16", 19));
        assertEquals(new Point(8, 18), GtpCoordinates.toPoint("J1", 19));
        assertEquals(new Point(-1, -1), GtpCoordinates.toPoint("PASS", 19));
        assertEquals(new Point(-3, -3), GtpCoordinates.toPoint("resign", 19));
        assertNull(GtpCoordinates.toPoint("I5", 19));
        assertNull(GtpCoordinates.toPoint("A20", 19));
    }

    /** Debian's GNU Go as the native program. */
    private static class GnuGo extends GtpProgram {
        @Override
        public File getEngineFile() {
            // Only the executable path is overridden; the rest of the engine handling comes from
            // GtpProgram.
            return new File("/usr/games/gnugo");
        }
    }

    @Test
    public void drivesARealProgramThroughAGenmove() {
        GnuGo engine = new GnuGo();
        List<String> lines = new CopyOnWriteArrayList<>();
        // A copy-on-write list, because lines can arrive from another thread while the test reads
        // it.
        engine.setResponseHandler(lines::add);
        assertTrue(engine.connect("--mode", "gtp", "--level", "1"));
        try {
            assertTrue(GtpEngine.isSuccess(engine.setBoardSize(9)));
            assertTrue(GtpEngine.isSuccess(engine.play(new Point(4, 4), true)));
            // Playing on the point that is already taken is refused by the engine.
            assertFalse(GtpEngine.isSuccess(engine.play(new Point(4, 4), false)));
            Point move = engine.genMove(false);
            assertNotNull(move);
            // The answer is converted back to a point on the 9x9 board, and it must not be the
            // point already taken.
            assertTrue(move.x >= 0 && move.x < 9 && move.y >= 0 && move.y < 9);
            assertFalse(move.equals(new Point(4, 4)));
            // the board drawing follows the answer's first line: it goes to the handler
            assertTrue(GtpEngine.isSuccess(engine.showBoard()));
            // Waits up to 5 s for the column header line of the board drawing, which reaches the
            // handler apart from the command's answer.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && lines.stream().noneMatch(l -> l.contains("A B C D E F G H J"))) {
                Thread.yield();
            }
            assertTrue(lines.stream().anyMatch(l -> l.contains("A B C D E F G H J")));
            // By now the log queue must hold more than six entries.
            assertTrue(engine.getLogQueue().size() > 6);
        } finally {
            engine.release();
        }
        // After release, a command gets the failure answer "? " instead of a reply.
        assertEquals("? ", engine.sendCommand("name"));
    }
}
