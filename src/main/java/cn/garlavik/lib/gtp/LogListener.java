/*
 * Called after each log entry is added, with the engine and its whole queue.
 */
package cn.garlavik.lib.gtp;

import android.util.Pair;

public interface LogListener {

    void onGtpLogUpdated(GtpEngine engine, LimitQueue<Pair<String, Integer>> logQueue);

}
