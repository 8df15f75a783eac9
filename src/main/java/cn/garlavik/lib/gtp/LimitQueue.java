package cn.garlavik.lib.gtp;

import java.util.LinkedList;

/**
 * A first-in first-out queue that drops its oldest entries beyond a limit.
 */
public class LimitQueue<E> extends LinkedList<E> {

    private final int mLimit;

    public LimitQueue(int limit) {
        mLimit = limit;
    }

    /**
     * Only this add trims to the limit; addFirst, addLast and addAll bypass the override.
     */
    @Override
    public boolean add(E e) {
        super.add(e);
        // With a limit of zero or less, every add leaves the queue empty.
        while (size() > mLimit) {
            removeFirst();
        }
        return true;
    }
}
