/*
 * A markup token whose only behaviour of its own is its property name.
 */
package cn.garlavik.lib.sgf.tokens;

/**
 * Circles (CR).
 */
public class CircleToken extends MarkupToken {

    @Override
    public String getName() {
        return "CR";
    }
}
