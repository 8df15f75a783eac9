/*
 * A markup token whose only behaviour of its own is its property name.
 */
package cn.garlavik.lib.sgf.tokens;

/**
 * Triangles (TR).
 */
public class TriangleToken extends MarkupToken {

    @Override
    public String getName() {
        return "TR";
    }
}
