package cn.garlavik.lib.game.board.common;

import java.util.ArrayList;

/**
 * The moves of a game in the order they were played.
 */
public class MoveList<T> extends ArrayList<T> {
}
