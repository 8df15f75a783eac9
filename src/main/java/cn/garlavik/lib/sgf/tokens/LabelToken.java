/*
 * Keeps each labelled point twice: in the inherited point list for iteration, and in a map from
 * point to text that relies on Point's value equality.
 */
package cn.garlavik.lib.sgf.tokens;

import cn.garlavik.lib.sgf.Point;

import java.util.HashMap;
import java.util.Map;

/**
 * Text labels on points (LB).
 */
public class LabelToken extends MarkupToken {

    private final Map<Point, String> mLabels = new HashMap<>();

    /**
     * Labelling a point twice lists it twice, but the map keeps only the last text.
     */
    public void addLabel(Point point, String label) {
        addPoint(point);
        mLabels.put(point, label);
    }

    public String getLabel(Point point) {
        return mLabels.get(point);
    }

    @Override
    public String getName() {
        return "LB";
    }
}
