package cn.garlavik.lib.sgf;

import java.io.Serializable;

/**
 * A point of an SGF record, x the column and y the row.
 */
public class Point implements Serializable {

    /**
     * Public mutable fields: changing a point used as a map key loses its entry.
     */
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
    }

    @Override
    public int hashCode() {
        // Equal points always hash equally, e.g. (15, 3) gives 15 * 31 + 3 = 468.
        return x * 31 + y;
    }
}
