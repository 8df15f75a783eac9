/*
 * Checks that SgfParser turns an SGF byte stream into an SGF object and that SgfWriter's output
 * parses back to the same record. RECORD holds root game info, setup stones, a commented move with
 * every kind of markup, passes and nested variations. assertRecord checks each parsed field, and
 * the round-trip test runs it on the parsed record and again on the parsed text from
 * SgfWriter.toText. A second test writes a GoBoard's moves to a temporary file and parses that
 * file, and a third expects SGFException for an unterminated record.
 */
package cn.garlavik.aq.common.sgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.sgf.Point;
import cn.garlavik.lib.sgf.SGFException;
import cn.garlavik.lib.sgf.tokens.AddBlackToken;
import cn.garlavik.lib.sgf.tokens.AddWhiteToken;
import cn.garlavik.lib.sgf.tokens.CircleToken;
import cn.garlavik.lib.sgf.tokens.LabelToken;
import cn.garlavik.lib.sgf.tokens.MarkToken;
import cn.garlavik.lib.sgf.tokens.MarkupToken;
import cn.garlavik.lib.sgf.tokens.SquareToken;
import cn.garlavik.lib.sgf.tokens.TriangleToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SgfParserTest {

    /**
     * The root declares CA[GB2312] and read encodes the text in that charset, so the non-ASCII PB
     * value tests decoding from bytes. The escaped bracket in the root comment must come back as a
     * plain bracket. After W[qp] the record branches into B[] (whose line branches again after
     * W[tt]) and B[jj].
     */
    private static final String RECORD = "(;GM[1]FF[4]CA[GB2312]SZ[19]KM[6.5]HA[2]PB[柯洁]PW[Lee]"
            + "RE[W+R]DT[2017-05-23]GN[Final]C[root \\] note]AB[dp][pd]AW[dd]"
            + ";W[qp]C[first]CR[aa]SQ[bb]TR[cc]MA[dd]LB[ee:A][ff:x]"
            + "(;B[]C[a pass];W[tt](;B[ab])(;B[ac]))(;B[jj]))";

    /**
     * Encodes the text in the named charset before parsing, so the parser sees only bytes and must
     * decode them itself.
     */
    private static SGF read(String text, String charset) throws Exception {
        return SgfParser.parse(new ByteArrayInputStream(text.getBytes(Charset.forName(charset))));
    }

    /**
     * Asserts every root field and the main line of RECORD, and is shared by the first parse and
     * the parse of the written text.
     */
    private static void assertRecord(SGF sgf) {
        assertEquals("柯洁", sgf.mBlackPlayer);
        assertEquals("Lee", sgf.mWhitePlayer);
        assertEquals("W+R", sgf.mResult);
        assertEquals("2017-05-23", sgf.mDate);
        assertEquals("Final", sgf.getGameName());
        assertEquals(6.5f, sgf.mKomi, 0);
        assertEquals(2, sgf.mHandicap);
        assertEquals("root ] note", sgf.mComment);
        // setup stones, then the main line: the first variation at each branch
        assertEquals(7, sgf.mMoves.size());
        SGFMove ab = sgf.mMoves.get(1);
        assertTrue(ab.mToken instanceof AddBlackToken && ab.mIsBlack);
        // pd gives column p = 15 and row d = 3, both zero-based.
        assertEquals(new Point(15, 3), ab.mPosition);
        assertTrue(sgf.mMoves.get(2).mToken instanceof AddWhiteToken);
        SGFMove first = sgf.mMoves.get(3);
        // A played move carries no token, unlike setup stones.
        assertNull(first.mToken);
        assertEquals(new Point(16, 15), first.mPosition);
        assertEquals("first", first.mComment);
        assertEquals(5, first.mMarkupTokens.size());
        assertTrue(first.mMarkupTokens.get(0) instanceof CircleToken);
        assertTrue(first.mMarkupTokens.get(1) instanceof SquareToken);
        assertTrue(first.mMarkupTokens.get(2) instanceof TriangleToken);
        assertTrue(first.mMarkupTokens.get(3) instanceof MarkToken);
        // markup points are 1-based
        assertEquals(new Point(3, 3), first.mMarkupTokens.get(2).getPoints().next());
        MarkupToken labels = first.mMarkupTokens.get(4);
        Iterator<Point> points = labels.getPoints();
        assertEquals("A", ((LabelToken) labels).getLabel(points.next()));
        // The second label is looked up by its one-based point, ff giving (6, 6).
        assertEquals("x", ((LabelToken) labels).getLabel(new Point(6, 6)));
        // An empty B value is read as a pass at (-1, -1).
        assertEquals(new Point(-1, -1), sgf.mMoves.get(4).mPosition);
        assertEquals("a pass", sgf.mMoves.get(4).mComment);
        // W[tt] is also read as a pass on this 19 board.
        assertEquals(new Point(-1, -1), sgf.mMoves.get(5).mPosition);
        assertEquals(new Point(0, 1), sgf.mMoves.get(6).mPosition);
        // Dropping the passes at 4 and 5 leaves 7 - 2 = 5 moves.
        assertEquals(5, sgf.getMovesWithoutPass().size());
    }

    @Test
    public void readWriteReadKeepsTheRecord() throws Exception {
        SGF sgf = read(RECORD, "GB2312");
        assertRecord(sgf);
        // The second parse reads the writer's text as UTF-8 bytes, so the player name, escaped
        // bracket, markup and variations must survive both writing and the change of encoding.
        assertRecord(read(SgfWriter.toText(sgf), "UTF-8"));
    }

    @Test
    public void writesTheBoardsMovesAndInfo() throws Exception {
        GoBoard board = new GoBoard(19, 0);
        // createMove takes a one-based row then column, so (4, 16) is read back as the zero-based
        // point (15, 3).
        board.makeMove(MoveFactory.createMove(4, 16, new GoStone(true)));
        board.makeMove(MoveFactory.createPassMove(false));
        // The resign is not written as a move: the parsed record holds only the stone and the
        // pass.
        board.makeMove(MoveFactory.createResignMove(true));
        File base = new File(folder.getRoot(), "game");
        // write returns true on success; getFilePath maps the same base path to the file it wrote,
        // which is parsed next.
        assertTrue(SgfWriter.write(board, "AQ", "Leela", "7.5", "W+R", "", base.getPath()));
        SGF sgf = SgfParser.parse(new File(SgfWriter.getFilePath(base.getPath())));
        // The game name is built as black name, " vs ", white name.
        assertEquals("AQ vs Leela", sgf.getGameName());
        assertEquals(7.5f, sgf.mKomi, 0);
        assertEquals(2, sgf.mMoves.size());
        assertEquals(new Point(15, 3), sgf.mMoves.get(0).mPosition);
        assertEquals(new Point(-1, -1), sgf.mMoves.get(1).mPosition);
        // the human's side names itself "", so the record has no PB
        assertTrue(SgfWriter.write(board, "", "Ray", "7.5", "W+R", "", base.getPath() + "2"));
        // An empty black name still yields the separator, so the name starts with a space.
        assertEquals(" vs Ray", SgfParser.parse(new File(SgfWriter.getFilePath(base.getPath() + "2"))).getGameName());
    }

    /**
     * A fresh folder is made for each test and deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(expected = SGFException.class)
    public void refusesABrokenRecord() throws Exception {
        // The last property and the game tree are never closed.
        read("(;GM[1];B[pd", "UTF-8");
    }
}
