package cn.garlavik.lib.gtp;

import android.graphics.Point;

import java.util.Locale;

/**
 * GTP vertices ("Q16": a column letter without I, and a row counted from the bottom) and
 * board points (0-based x and y from the top left). A pass is (-1, -1), a resignation (-3, -3).
 */
public class GtpCoordinates {

    /**
     * No I, so index 8 is J and 25 columns are possible.
     */
    private static final String COLUMNS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";

    public static String toVertex(Point point, int boardSize) {
        if (point.x == -1) {
            return "pass";
        } else if (point.x == -3) {
            return "resign";
        }
        // Rows count from the bottom: on 19x19, x 3 and y 3 give D16, and y 18 is row 1.
        return COLUMNS.charAt(point.x) + String.valueOf(boardSize - point.y);
    }

    /**
     * @return the point, or null when the text is no vertex
     */
    public static Point toPoint(String vertex, int boardSize) {
        // Case and surrounding spaces are ignored, so " q16" reads as Q16.
        String v = vertex.trim().toUpperCase(Locale.US);
        if (v.equals("PASS")) {
            return new Point(-1, -1);
        } else if (v.equals("RESIGN")) {
            return new Point(-3, -3);
        }
        if (v.length() < 2) {
            return null;
        }
        int x = COLUMNS.indexOf(v.charAt(0));
        try {
            // A row outside the board leaves y out of range and gives null; a non-numeric row
            // gives null through the exception.
            int y = boardSize - Integer.parseInt(v.substring(1));
            if (x < 0 || x >= boardSize || y < 0 || y >= boardSize) {
                return null;
            }
            return new Point(x, y);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
