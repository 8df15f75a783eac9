/*
 * Converts density-independent pixels to screen pixels.
 */
package cn.garlavik.lib.base.util;

import android.content.res.Resources;

public class DensityUtil {

    /**
     * dp转像素，按当前屏幕密度四舍五入
     */
    public static int dp2px(float dp) {
        // Example: 10 dp at density 2.75 gives 27.5, and adding 0.5 before truncating yields 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
