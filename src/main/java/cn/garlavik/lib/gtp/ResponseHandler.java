/*
 * Receives each engine output line; getWinRatio defaults to 0 for handlers that track none.
 */
package cn.garlavik.lib.gtp;

public interface ResponseHandler {

    boolean handleLine(String line);

    default float getWinRatio() {
        return 0.0f;
    }
}
