package cn.garlavik.aq.core.model;

import java.io.Serializable;

/**
 * The winner ('B' or 'W') and the margin; a margin of 0 is a win by resignation.
 */
public class GameResult implements Serializable {

    private final char mWinner;
    private final float mScore;

    public GameResult(char winner, float score) {
        mWinner = winner;
        mScore = score;
    }

    public char getWinner() {
        return mWinner;
    }

    public float getScore() {
        return mScore;
    }

    /**
     * Reads a result such as "B+3.5", "W+R", "W+Resign" or a final_score answer "= B+3.5".
     *
     * @return the result, null when the text holds none
     */
    public static GameResult tryParse(String text) {
        // A null text gives null, the same as text that holds no result.
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.startsWith("=")) {
            s = s.substring(1).trim();
        }
        s = s.toUpperCase();
        // Requires a color letter, '+' and at least one margin character, so "B+" alone is
        // rejected. Upper-casing first lets "w+resign" match as well.
        if (s.length() < 3 || (s.charAt(0) != 'B' && s.charAt(0) != 'W') || s.charAt(1) != '+') {
            return null;
        }
        String margin = s.substring(2);
        // Any margin beginning with R ("R", "RESIGN") is taken as resignation and stored as 0.
        if (margin.startsWith("R")) {
            return new GameResult(s.charAt(0), 0);
        }
        try {
            return new GameResult(s.charAt(0), Float.parseFloat(margin));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        if (mScore > 0) {
            // Whole margins print without a fraction, so 3.0 gives "B+3" and 3.5 gives "B+3.5". A
            // zero score prints as "B+R", which tryParse reads back.
            return mWinner + "+" + (mScore == (int) mScore ? String.valueOf((int) mScore) : String.valueOf(mScore));
        }
        return mWinner + "+R";
    }
}
