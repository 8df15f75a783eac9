/*
 * A markup token whose only behaviour of its own is its property name.
 */
package cn.garlavik.lib.sgf.tokens;

/**
 * Crosses (MA).
 */
public class MarkToken extends MarkupToken {

    @Override
    public String getName() {
        return "MA";
    }
}
