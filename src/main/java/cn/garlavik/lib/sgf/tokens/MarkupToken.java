package cn.garlavik.lib.sgf.tokens;

/**
 * Board markup drawn on points.
 */
public abstract class MarkupToken extends SGFToken {
}
