package cn.garlavik.lib.board.markup;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import cn.garlavik.lib.board.Intersection;

/**
 * One kind of SGF markup and the intersections it is drawn on. The five kinds are shared
 * instances, so callers clear their intersections before adding new ones.
 */
public class Markup {

    public static final int SHAPE_CIRCLE = 0;
    public static final int SHAPE_SQUARE = 1;
    public static final int SHAPE_MARK = 2;
    public static final int SHAPE_TRIANGLE = 3;
    public static final int SHAPE_LABEL = 4;

    /**
     * Shared instances: what one caller adds stays visible to every other user until
     * clearIntersections runs.
     */
    public static final Markup CIRCLE = new Markup(SHAPE_CIRCLE);
    public static final Markup SQUARE = new Markup(SHAPE_SQUARE);
    public static final Markup MARK = new Markup(SHAPE_MARK);
    public static final Markup TRIANGLE = new Markup(SHAPE_TRIANGLE);
    public static final Markup LABEL = new Markup(SHAPE_LABEL);

    public final int shape;

    // Filled from worker threads and read while drawing, hence the concurrent collections.
    private final Set<Intersection> intersections = new CopyOnWriteArraySet<>();
    private final Map<Intersection, String> labels = new ConcurrentHashMap<>();

    private Markup(int shape) {
        this.shape = shape;
    }

    /**
     * Returns this so calls chain; adding the same intersection twice keeps a single entry.
     */
    public Markup addIntersection(Intersection intersection) {
        intersections.add(intersection);
        return this;
    }

    public Markup putLabel(Intersection intersection, String label) {
        labels.put(intersection, label);
        return this;
    }

    /**
     * Clears the labels as well, since putLabel keeps them apart from the intersections.
     */
    public void clearIntersections() {
        intersections.clear();
        labels.clear();
    }

    /**
     * The live set, not a copy; its iterator walks a snapshot, so drawing may iterate while
     * another thread adds.
     */
    public Set<Intersection> getIntersections() {
        return intersections;
    }

    /**
     * Null when this intersection has no label.
     */
    public String getLabel(Intersection intersection) {
        return labels.get(intersection);
    }
}
