/*
 * Parses ints and floats from text, turning any failure into zero, and formats or rounds floats to
 * a fixed number of decimal places.
 */
package cn.garlavik.lib.base.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * 数字解析与格式化，解析失败时返回0
 */
public class NumberUtil {

    public static int parseInt(String text) {
        try {
            // trim() throws on null text, so null, like any malformed number, is caught and gives
            // 0, the same result as the text "0".
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float parseFloat(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * 保留decimals位小数，如 format(12.345f, 2) 为 "12.35"
     */
    public static String format(float value, int decimals) {
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /**
     * 四舍五入到decimals位小数
     */
    public static float round(float value, int decimals) {
        // BigDecimal cannot hold NaN or infinity, so these are returned unchanged.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        // Going through Float.toString keeps the short decimal form: 2.675f becomes "2.675", which
        // HALF_UP rounds to 2.68, where the exact binary value would round down.
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }
}
