/*
 * Gives random integers in a half-open range from one shared Random.
 */
package cn.garlavik.lib.base.util;

import java.util.Random;

public class RandomUtils {

    private static final Random RANDOM = new Random();

    /**
     * start（含）到end（不含）之间的随机整数；start等于end时返回start
     */
    public static int nextInt(int start, int end) {
        if (start == end) {
            return start;
        }
        // end must be above start here, since Random.nextInt throws on a bound of zero or less.
        return start + RANDOM.nextInt(end - start);
    }
}
