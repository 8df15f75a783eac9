/*
 * A board point that compares and hashes by x and y only, so equal points work as one map key, as
 * in BoardView's stone map. The fields are public and mutable, so changing one while the point is
 * a key hides the entry.
 */
package cn.garlavik.lib.board;

import java.io.Serializable;

/**
 * A point of the board, 0-based column x and row y.
 */
public class Intersection implements Serializable, Cloneable {

    public int x;
    public int y;

    public Intersection(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public Intersection clone() {
        // Builds a new instance instead of calling super.clone.
        return new Intersection(x, y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Intersection)) return false;
        Intersection that = (Intersection) o;
        return x == that.x && y == that.y;
    }

    @Override
    public int hashCode() {
        // Distinct for coordinates 0 to 18: (1, 0) gives 31, while (0, 1) gives 1.
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
