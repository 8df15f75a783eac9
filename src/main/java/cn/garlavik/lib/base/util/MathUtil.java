/*
 * Random integer helper that shares a single Random.
 */
package cn.garlavik.lib.base.util;

import java.util.Random;

public class MathUtil {

    private static final Random RANDOM = new Random();

    /**
     * min到max之间（含两端）的随机整数
     */
    public static int randomInt(int min, int max) {
        // Example: randomInt(3, 5) draws nextInt(3), which gives 0 to 2, so the result is 3 to 5.
        // A max below min makes nextInt throw.
        return min + RANDOM.nextInt(max - min + 1);
    }
}
