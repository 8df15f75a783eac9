/*
 * Parses one per-move analysis line into an AnalyseMove and gives the score used to rank it.
 */
package cn.garlavik.aq.core.engine.aq;

import android.text.TextUtils;

import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.lib.base.util.NumberUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AQAnalyseMove extends AnalyseMove {

    private static final long serialVersionUID = 42L;

    /**
     * Matches lines such as " D4 ->    120 (V: 55.32%) (N: 12.50%) PV: D4 Q16", as built by
     * AQGtpClient: group 1 coordinate, 2 playouts, 3 value, 4 prior, 5 variation.
     */
    private static Pattern mSummaryPattern = Pattern.compile("^ *(\\w\\d*) -> *(\\d+) \\(V: ([^%)]+)%\\) \\(N: ([^%)]+)%\\) PV: (.+).*$", Pattern.CASE_INSENSITIVE);

    public static AQAnalyseMove fromSummary(String line) {
        Matcher m = mSummaryPattern.matcher(line);
        if (!m.find()) {
            // Null means the line is not a move line, and the tracker then skips it.
            return null;
        }

        AQAnalyseMove move = new AQAnalyseMove();
        move.mCoordinate = m.group(1);
        move.mPlayouts = NumberUtil.parseInt(m.group(2));
        // Percentages become fractions: "V: 55.32%" gives mValue 0.5532.
        move.mValue = NumberUtil.parseFloat(m.group(3)) / 100f;
        move.mPolicy = NumberUtil.parseFloat(m.group(4)) / 100f;

        String variations = m.group(5);
        if (!TextUtils.isEmpty(variations)) {
            move.mVariations = variations.trim().split(" ");
        }
        return move;
    }

    @Override
    public float getScore() {
        // Value dominates the score: value 0.55 and policy 0.12 give 55 + 1.2 = 56.2.
        return mValue * 100 + mPolicy * 10;
    }
}
