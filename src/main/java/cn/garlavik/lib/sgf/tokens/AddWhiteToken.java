package cn.garlavik.lib.sgf.tokens;

/**
 * Setup white stones (AW).
 */
public class AddWhiteToken extends SGFToken {

    @Override
    public String getName() {
        // Fixed SGF identifier; each instance lists its stones through addPoint.
        return "AW";
    }
}
