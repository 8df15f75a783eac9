/*
 * A markup token whose only behaviour of its own is its property name.
 */
package cn.garlavik.lib.sgf.tokens;

/**
 * Squares (SQ).
 */
public class SquareToken extends MarkupToken {

    @Override
    public String getName() {
        return "SQ";
    }
}
