package cn.garlavik.aq.core.engine.pachi;

import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.gtp.ResponseHandler;

/**
 * Pachi点目监听器
 */
public class PachiScoreListener implements ResponseHandler {

    private float score;

    @Override
    public boolean handleLine(String line) {
        // Only the winner line carries the score. Every line returns true.
        if (line.startsWith("*** WINNER is")) {
            // 18446744073709551615 playouts/sec, 8342 playouts/move, 0 threads avg_13 ltree 14345 p 921 c max_12 ltree 14345 p 1296 c ttree 18446744073709551611 p 142067
            // *** WINNER is W with score  22.5 (-3.000000 + 25.500000)
            // genmv 4700 ..
            int index = line.indexOf("with score ") + 11;
            score = NumberUtil.parseFloat(line.substring(index, index + 6));
        }
        return true;
    }

    @Override
    public float getWinRatio() {
        // Returns the last parsed score, not a win ratio; it stays 0 until a winner line arrives.
        return score;
    }
}
