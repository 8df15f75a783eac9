/*
 * Keeps the latest win rate that Ray prints, as the percentage divided by 100.
 */
package cn.garlavik.aq.core.engine.ray;

import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.gtp.ResponseHandler;

public class RayWinrateParser implements ResponseHandler {

    private float mWinrate;

    @Override
    public boolean handleLine(String line) {
        if (line.startsWith("Winning Percentage :")) {
            // The prefix is 20 characters long, and the last character of the rest is dropped, so
            // "Winning Percentage : 57.3%" gives 0.573.
            String winrateString = line.substring(20).trim();
            mWinrate = NumberUtil.parseFloat(winrateString.substring(0, winrateString.length() - 1)) / 100.0f;
        }
        // Returns true for every line, whether it matched or not.
        return true;
    }

    @Override
    public float getWinRatio() {
        return mWinrate;
    }
}
