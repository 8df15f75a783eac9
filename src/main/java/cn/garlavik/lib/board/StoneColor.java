/*
 * Colour of a stone; BoardView picks the stone bitmap and the mark colours from it.
 */
package cn.garlavik.lib.board;

public enum StoneColor {
    BLACK, WHITE
}
