/*
 * Saves a board's game as an SGF file: write copies the board's settings and moves into an SGF,
 * and toText turns any SGF into FF[4] text, with the root properties first and then one node per
 * move or per run of setup stones. The text goes out as UTF-8 to the path from getFilePath. A
 * move's comment and markup follow its own property in the same node.
 */
package cn.garlavik.aq.common.sgf;

import android.text.TextUtils;

import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.sgf.Point;
import cn.garlavik.lib.sgf.tokens.LabelToken;
import cn.garlavik.lib.sgf.tokens.MarkupToken;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * Writes game records as SGF (FF[4], UTF-8).
 */
public class SgfWriter {

    /**
     * @return the file written for a base path: the path itself if it ends with .sgf
     */
    public static String getFilePath(String basePath) {
        // 'game.SGF' is kept as it is, and 'game' becomes 'game.sgf'.
        return basePath.toLowerCase().endsWith(".sgf") ? basePath : basePath + ".sgf";
    }

    /**
     * Writes the moves of a board with the game's information to getFilePath(basePath).
     *
     * @return whether the file was written
     */
    public static boolean write(GoBoard board, String black, String white, String komi, String result,
                                String gameName, String basePath) {
        SGF sgf = new SGF();
        sgf.mBoardSize = board.getSize();
        sgf.mHandicap = board.getHandicap();
        sgf.mBlackPlayer = black;
        sgf.mWhitePlayer = white;
        sgf.mResult = result;
        sgf.mGameName = gameName;
        try {
            // A null komi, or one that is not a number, is written as 0.
            sgf.mKomi = Float.parseFloat(komi.trim());
        } catch (NumberFormatException | NullPointerException e) {
            sgf.mKomi = 0;
        }
        for (MoveFactory move : board.getMoves()) {
            // Resignations are left out of the moves.
            if (move.isResignation()) {
                continue;
            }
            SGFMove sgfMove = new SGFMove();
            sgfMove.mIsBlack = move.isBlack();
            // Board columns and rows are 1-based and record points 0-based: column 4, row 4
            // becomes (3,3), written 'dd'.
            sgfMove.mPosition = move.isPassMove() ? new Point(-1, -1) : new Point(move.getColumn() - 1, move.getRow() - 1);
            sgf.mMoves.add(sgfMove);
        }
        try (OutputStream out = new FileOutputStream(getFilePath(basePath))) {
            out.write(toText(sgf).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return the record as SGF text; setup stones from one property are written in one node
     */
    static String toText(SGF sgf) {
        // CA[UTF-8] matches the bytes write produces, so SgfParser decodes the file with that
        // charset.
        StringBuilder sb = new StringBuilder("(;GM[1]FF[4]CA[UTF-8]");
        sb.append("SZ[").append(sgf.mBoardSize).append(']');
        // Komi uses Java's float text, so 6.5 is written '6.5' and 0 is written '0.0'.
        sb.append("KM[").append(sgf.mKomi).append(']');
        if (sgf.mHandicap > 0) {
            sb.append("HA[").append(sgf.mHandicap).append(']');
        }
        property(sb, "PB", sgf.mBlackPlayer);
        property(sb, "PW", sgf.mWhitePlayer);
        property(sb, "RE", sgf.mResult);
        property(sb, "DT", sgf.mDate);
        property(sb, "GN", sgf.mGameName);
        property(sb, "C", sgf.mComment);
        List<SGFMove> moves = sgf.mMoves;
        for (int i = 0; i < moves.size(); i++) {
            SGFMove move = moves.get(i);
            sb.append("\n;");
            if (move.mToken != null) {
                sb.append(move.mToken.getName());
                // the stones that came from the same property
                while (true) {
                    sb.append('[').append(point(move.mPosition)).append(']');
                    if (i + 1 >= moves.size() || moves.get(i + 1).mToken != move.mToken) {
                        break;
                    }
                    move = moves.get(++i);
                }
            } else if (move.mPosition.x >= 0 || move.mPosition.x == -1) {
                sb.append(move.mIsBlack ? 'B' : 'W').append('[');
                // A pass is written with an empty value, as B[] or W[].
                if (move.mPosition.x >= 0) {
                    sb.append(point(move.mPosition));
                }
                sb.append(']');
            }
            property(sb, "C", move.mComment);
            for (MarkupToken token : move.mMarkupTokens) {
                sb.append(token.getName());
                Iterator<Point> points = token.getPoints();
                while (points.hasNext()) {
                    Point p = points.next();
                    // markup points are 1-based
                    sb.append('[').append(point(new Point(p.x - 1, p.y - 1)));
                    if (token instanceof LabelToken) {
                        // Label text is escaped like other values, giving values such as 'dd:A'.
                        sb.append(':').append(escape(((LabelToken) token).getLabel(p)));
                    }
                    sb.append(']');
                }
            }
        }
        return sb.append(")\n").toString();
    }

    private static void property(StringBuilder sb, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            sb.append(name).append('[').append(escape(value)).append(']');
        }
    }

    private static String escape(String value) {
        // Backslashes are doubled first, so the backslash added before ']' is not doubled again.
        return value.replace("\\", "\\\\").replace("]", "\\]");
    }

    private static String point(Point p) {
        // 0 maps to 'a' and 18 to 's'.
        return "" + (char) ('a' + p.x) + (char) ('a' + p.y);
    }
}
