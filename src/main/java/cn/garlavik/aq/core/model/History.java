package cn.garlavik.aq.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Recorded items with a head: the index of the current one (-1 before the first). Items after
 * the head can be redone until something new is added.
 */
public class History<T> implements Iterable<T>, Serializable {

    private final List<T> mItems = new ArrayList<>();
    private int mHead = -1;

    public int getHead() {
        return mHead;
    }

    /**
     * @return the index of the last recorded item, redoable ones included
     */
    public int getMax() {
        return mItems.size() - 1;
    }

    public T get(int index) {
        return mItems.get(index);
    }

    /**
     * @return the item at the head, null before the first
     */
    public T readLatest() {
        return mHead < 0 ? null : mItems.get(mHead);
    }

    public int size() {
        return mItems.size();
    }

    /**
     * Adds an item after the head, dropping the redoable ones.
     */
    void add(T item) {
        // Drops every item past the head before appending. For example, items a, b, c with head 0
        // become a, d with head 1.
        while (mItems.size() > mHead + 1) {
            mItems.remove(mItems.size() - 1);
        }
        mItems.add(item);
        mHead++;
    }

    void setHead(int head) {
        // No range check: the head must stay between -1 and getMax().
        mHead = head;
    }

    History<T> copy() {
        // The new history gets its own list, but the items themselves are shared with this one.
        History<T> copy = new History<>();
        copy.mItems.addAll(mItems);
        copy.mHead = mHead;
        return copy;
    }

    @Override
    public Iterator<T> iterator() {
        // Only iterates up to the head. Redoable items are skipped, and nothing is returned at
        // head -1.
        return mItems.subList(0, mHead + 1).iterator();
    }
}
