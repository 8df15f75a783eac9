/*
 * Reads SGF text with a hand-written recursive-descent scanner: parse(InputStream) picks the
 * charset from the CA property, then tree and node walk the text from its first '(' with mPos as
 * the shared cursor, while peek and expect skip whitespace. Only the main line is kept: a tree's
 * first child inherits main, and later children are scanned just to get past them. Each main-line
 * node adds its moves and setup stones to mSgf in order and attaches its comment and markup. A
 * parser object serves one text.
 */
package cn.garlavik.aq.common.sgf;

import cn.garlavik.lib.sgf.Point;
import cn.garlavik.lib.sgf.SGFException;
import cn.garlavik.lib.sgf.tokens.AddBlackToken;
import cn.garlavik.lib.sgf.tokens.AddWhiteToken;
import cn.garlavik.lib.sgf.tokens.CircleToken;
import cn.garlavik.lib.sgf.tokens.LabelToken;
import cn.garlavik.lib.sgf.tokens.MarkToken;
import cn.garlavik.lib.sgf.tokens.MarkupToken;
import cn.garlavik.lib.sgf.tokens.SGFToken;
import cn.garlavik.lib.sgf.tokens.SquareToken;
import cn.garlavik.lib.sgf.tokens.TriangleToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an SGF record: game information, and the main line (the first variation at every
 * branch) as moves and setup stones, with their comments and markup.
 */
public class SgfParser {

    /**
     * Captures a CA property's value, from after 'CA[' up to the first ']'.
     */
    private static final Pattern CHARSET = Pattern.compile("CA\\[([^\\]]+)\\]");

    private final String mText;
    private final SGF mSgf = new SGF();
    /**
     * Index of the next character to read; every scanning method advances it.
     */
    private int mPos;
    /**
     * True until the first main-line node is finished, so that node's comment goes to the record.
     */
    private boolean mRoot = true;

    private SgfParser(String text) {
        mText = text;
    }

    public static SGF parse(File file) throws IOException, SGFException {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        }
    }

    public static SGF parse(InputStream in) throws IOException, SGFException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        // The CA property names the text's charset; it is ASCII in every charset records use
        String ascii = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        // UTF-8 is used when no CA property is found.
        Charset charset = StandardCharsets.UTF_8;
        Matcher m = CHARSET.matcher(ascii);
        if (m.find()) {
            try {
                // A malformed and an unsupported name both throw subclasses of
                // IllegalArgumentException, so either one falls back.
                charset = Charset.forName(m.group(1).trim());
            } catch (IllegalArgumentException e) {
                // unknown name: keep UTF-8
            }
        }
        // The whole buffer is decoded again with the chosen charset; the Latin-1 copy only served
        // the search.
        return parse(new String(bytes.toByteArray(), charset));
    }

    static SGF parse(String text) throws SGFException {
        SgfParser parser = new SgfParser(text);
        // Anything before the first '(' is skipped.
        int start = text.indexOf('(');
        if (start < 0) {
            throw new SGFException("No game tree");
        }
        parser.mPos = start;
        // Only the first game tree is read; text after its closing ')' is ignored.
        parser.tree(true);
        return parser.mSgf;
    }

    /**
     * Returns the next non-blank character without consuming it; running out of text throws, so a
     * truncated record fails as a whole.
     */
    private char peek() throws SGFException {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
        if (mPos >= mText.length()) {
            throw new SGFException("Unexpected end of record");
        }
        return mText.charAt(mPos);
    }

    private void expect(char c) throws SGFException {
        if (peek() != c) {
            throw new SGFException("Expected '" + c + "' at " + mPos);
        }
        mPos++;
    }

    private void tree(boolean main) throws SGFException {
        expect('(');
        // Each ';' opens a node of this sequence.
        while (peek() == ';') {
            mPos++;
            node(main);
        }
        boolean first = true;
        while (peek() == '(') {
            // Only the first variation at each branch stays main; later siblings and everything
            // under them are parsed for syntax only.
            tree(main && first);
            first = false;
        }
        expect(')');
    }

    private void node(boolean main) throws SGFException {
        List<SGFMove> created = new ArrayList<>();
        String comment = null;
        List<MarkupToken> markups = new ArrayList<>();
        while (Character.isLetter(peek())) {
            StringBuilder id = new StringBuilder();
            // Lowercase letters are dropped, so a long identifier such as 'AddBlack' reads as
            // 'AB'; whitespace ends the identifier.
            while (mPos < mText.length() && Character.isLetter(mText.charAt(mPos))) {
                char c = mText.charAt(mPos++);
                if (Character.isUpperCase(c)) {
                    id.append(c);
                }
            }
            List<String> values = new ArrayList<>();
            while (peek() == '[') {
                values.add(value());
            }
            // Properties off the main line, or with no value, are only read past.
            if (!main || values.isEmpty()) {
                continue;
            }
            String first = values.get(0);
            switch (id.toString()) {
                case "B":
                case "W":
                    SGFMove move = new SGFMove();
                    move.mIsBlack = id.charAt(0) == 'B';
                    move.mPosition = toMovePoint(first);
                    created.add(move);
                    break;
                case "AB":
                case "AW":
                    // The id is AB or AW here, so its second letter gives the colour.
                    SGFToken token = id.charAt(1) == 'B' ? new AddBlackToken() : new AddWhiteToken();
                    for (Point p : toPoints(values)) {
                        // Token points are 1-based while the move keeps the 0-based point:
                        // 'AB[dd]' gives stone (3,3) and token point (4,4).
                        token.addPoint(new Point(p.x + 1, p.y + 1));
                        SGFMove stone = new SGFMove();
                        stone.mIsBlack = token instanceof AddBlackToken;
                        stone.mPosition = p;
                        // All stones of one property share this token object; SgfWriter groups
                        // them back into one node by that identity.
                        stone.mToken = token;
                        created.add(stone);
                    }
                    break;
                case "C":
                    comment = first;
                    break;
                case "CR":
                    markups.add(markup(new CircleToken(), values));
                    break;
                case "SQ":
                    markups.add(markup(new SquareToken(), values));
                    break;
                case "TR":
                    markups.add(markup(new TriangleToken(), values));
                    break;
                case "MA":
                    markups.add(markup(new MarkToken(), values));
                    break;
                case "LB":
                    LabelToken labels = new LabelToken();
                    for (String v : values) {
                        int colon = v.indexOf(':');
                        // Only values shaped 'xy:text' are kept: 'dd:A' labels 1-based point (4,4)
                        // with 'A'.
                        if (colon == 2) {
                            Point p = toPoint(v.substring(0, 2));
                            labels.addLabel(new Point(p.x + 1, p.y + 1), v.substring(3));
                        }
                    }
                    markups.add(labels);
                    break;
                case "PB":
                    mSgf.mBlackPlayer = first;
                    break;
                case "PW":
                    mSgf.mWhitePlayer = first;
                    break;
                case "RE":
                    mSgf.mResult = first;
                    break;
                case "DT":
                    mSgf.mDate = first;
                    break;
                case "GN":
                    mSgf.mGameName = first;
                    break;
                case "KM":
                    mSgf.mKomi = parseFloat(first);
                    break;
                case "HA":
                    // A fractional handicap is truncated, and a value that is not a number becomes
                    // 0.
                    mSgf.mHandicap = (int) parseFloat(first);
                    break;
                case "SZ":
                    // SZ may be 'columns:rows'; only the first number is used, so '19:13' gives
                    // 19.
                    mSgf.mBoardSize = (int) parseFloat(first.split(":")[0]);
                    break;
                default:
                    break;
            }
        }
        if (!main) {
            return;
        }
        // Moves are appended before the target is chosen, so a node's own move is found first.
        mSgf.mMoves.addAll(created);
        // The node's comment and markup belong to its move, or its last setup stone, or else to
        // the move before; the root's comment is the record's.
        SGFMove target = !created.isEmpty() ? created.get(created.size() - 1)
                : mSgf.mMoves.isEmpty() ? null : mSgf.mMoves.get(mSgf.mMoves.size() - 1);
        if (comment != null) {
            // A comment before any move or stone also goes to the record.
            if (mRoot || target == null) {
                mSgf.mComment = comment;
            } else {
                // Comments that land on the same move are joined with a newline.
                target.mComment = target.mComment == null ? comment : target.mComment + "\n" + comment;
            }
        }
        if (target != null) {
            target.mMarkupTokens.addAll(markups);
        }
        // Cleared even when the root node had no properties.
        mRoot = false;
    }

    /**
     * Reads one bracketed value: a backslash keeps the next character literally, so '\]' yields
     * ']', and an escaped line break is dropped.
     */
    private String value() throws SGFException {
        expect('[');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (mPos >= mText.length()) {
                throw new SGFException("Unclosed value");
            }
            char c = mText.charAt(mPos++);
            if (c == ']') {
                break;
            }
            if (c == '\\' && mPos < mText.length()) {
                c = mText.charAt(mPos++);
                // an escaped line break is a soft one
                if (c == '\n' || c == '\r') {
                    // Skips the other half of a CRLF or LFCR pair, but not a repeated break such
                    // as LF LF, whose second LF is kept as text.
                    if (mPos < mText.length() && (mText.charAt(mPos) == '\n' || mText.charAt(mPos) == '\r') && mText.charAt(mPos) != c) {
                        mPos++;
                    }
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Lenient: a malformed number reads as 0 instead of failing the record.
     */
    private static float parseFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private MarkupToken markup(MarkupToken token, List<String> values) throws SGFException {
        for (Point p : toPoints(values)) {
            token.addPoint(new Point(p.x + 1, p.y + 1));
        }
        return token;
    }

    private Point toMovePoint(String value) throws SGFException {
        // An empty value is a pass; 'tt' is also one on boards up to 19, where column t (19) is
        // off the board. The size is whatever SZ set earlier in the text, else the default 19.
        if (value.isEmpty() || (value.equals("tt") && mSgf.mBoardSize <= 19)) {
            return new Point(-1, -1);
        }
        return toPoint(value);
    }

    private static Point toPoint(String value) throws SGFException {
        // Needs two letters at the start; anything after them is ignored.
        if (value.length() < 2 || !Character.isLetter(value.charAt(0)) || !Character.isLetter(value.charAt(1))) {
            throw new SGFException("Bad point: " + value);
        }
        return new Point(coordinate(value.charAt(0)), coordinate(value.charAt(1)));
    }

    private static int coordinate(char c) {
        // 'a' to 'z' map to 0 to 25 and 'A' to 'Z' to 26 to 51, so 'c' gives 2 and 'B' gives 27.
        return c >= 'a' ? c - 'a' : c - 'A' + 26;
    }

    /**
     * 0-based points of a point list, "aa:cc" rectangles expanded.
     */
    private static List<Point> toPoints(List<String> values) throws SGFException {
        List<Point> points = new ArrayList<>();
        for (String v : values) {
            int colon = v.indexOf(':');
            if (colon < 0) {
                points.add(toPoint(v));
                continue;
            }
            Point a = toPoint(v.substring(0, colon));
            Point b = toPoint(v.substring(colon + 1));
            // 'aa:bb' expands row by row to (0,0), (1,0), (0,1), (1,1); the corners may come in
            // either order.
            for (int y = Math.min(a.y, b.y); y <= Math.max(a.y, b.y); y++) {
                for (int x = Math.min(a.x, b.x); x <= Math.max(a.x, b.x); x++) {
                    points.add(new Point(x, y));
                }
            }
        }
        return points;
    }
}
