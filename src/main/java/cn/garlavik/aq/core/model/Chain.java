/*
 * Holds one chain's stones in list order and its liberties as a set, so a liberty shared by
 * several stones counts once; both collections are handed out live for Game.getChain to fill.
 */
package cn.garlavik.aq.core.model;

import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.Stone;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A chain of connected stones of one colour, with its liberties.
 */
public class Chain implements Serializable {

    private final List<Stone> mStones = new ArrayList<>();
    private final Set<Intersection> mLiberties = new LinkedHashSet<>();

    public Collection<Stone> getStones() {
        return mStones;
    }

    public Collection<Intersection> getLiberties() {
        return mLiberties;
    }

    public int size() {
        return mStones.size();
    }
}
