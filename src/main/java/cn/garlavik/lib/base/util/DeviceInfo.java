/*
 * Simple readers of the device brand, model, Android release string and default-locale country
 * code, taken straight from Build and Locale.
 */
package cn.garlavik.lib.base.util;

import android.os.Build;

import java.util.Locale;

/**
 * 设备信息，用于统计
 */
public class DeviceInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
