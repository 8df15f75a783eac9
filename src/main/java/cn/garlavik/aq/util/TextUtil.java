package cn.garlavik.aq.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextUtil {

    /**
     * @return the time now as yyyyMMddHHmmss, for file names
     */
    public static String currentTimestamp() {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /**
     * @return a count shortened with k or m, e.g. 12345 gives 12.3k
     */
    public static String formatCount(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 1000000) {
            // For example, 1500 gives 1.5k, and 2500000 below gives 2.5m.
            return String.format(Locale.US, "%.1fk", count / 1000f);
        }
        return String.format(Locale.US, "%.1fm", count / 1000000f);
    }

    /**
     * @return whether the text holds Chinese, Japanese or Korean characters
     */
    public static boolean containsCjk(String text) {
        // Null holds no characters, so it gives false.
        if (text == null) {
            return false;
        }
        // Steps by code point, not char, so a surrogate pair outside the BMP is judged as one
        // character.
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(c);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(c);
        }
        return false;
    }
}
