package cn.garlavik.lib.sgf.tokens;

/**
 * Setup black stones (AB).
 */
public class AddBlackToken extends SGFToken {

    @Override
    public String getName() {
        // Fixed SGF identifier; each instance lists its stones through addPoint.
        return "AB";
    }
}
