/*
 * Static device checks: 64-bit ARM support, the language of the default locale, and whether the
 * screen size class is large or above.
 */
package cn.garlavik.lib.base.util;

import android.content.res.Configuration;
import android.os.Build;

import cn.garlavik.lib.base.BaseApplication;

import java.util.Locale;

public class DeviceUtil {

    /**
     * 是否64位ARM设备，用来选择引擎程序的v8a版本
     */
    public static boolean isArm64() {
        // Only the 64-bit ABI list is searched, so a device that supports only 32-bit ABIs returns
        // false.
        for (String abi : Build.SUPPORTED_64_BIT_ABIS) {
            if (abi.startsWith("arm64")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isChinese() {
        // Compares only the language code, so both zh-CN and zh-TW count.
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isKoreanLocale() {
        return "ko".equals(Locale.getDefault().getLanguage());
    }

    /**
     * 默认语言（中文）
     */
    public static boolean isDefaultLanguage() {
        return isChinese();
    }

    public static boolean isTablet() {
        Configuration config = BaseApplication.instance.getResources().getConfiguration();
        // The mask keeps the size bits; LARGE and XLARGE pass, while NORMAL and SMALL fail.
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
