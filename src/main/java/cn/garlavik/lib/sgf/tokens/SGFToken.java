package cn.garlavik.lib.sgf.tokens;

import cn.garlavik.lib.sgf.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An SGF property that lists points (1-based).
 */
public abstract class SGFToken implements Serializable {

    /**
     * Kept in insertion order, duplicates included.
     */
    protected final List<Point> mPoints = new ArrayList<>();

    public void addPoint(Point point) {
        mPoints.add(point);
    }

    /**
     * The iterator reads the live list: adding points while iterating throws
     * ConcurrentModificationException, and its remove() deletes from the token.
     */
    public Iterator<Point> getPoints() {
        return mPoints.iterator();
    }

    /**
     * @return the SGF property name
     */
    public abstract String getName();
}
