/*
 * Static wrappers over the application's default SharedPreferences, looked up again on every call
 * through BaseApplication.instance, which must therefore be set before any use.
 */
package cn.garlavik.aq.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.garlavik.lib.base.BaseApplication;

/**
 * The app's settings, in its default SharedPreferences.
 */
public class SettingsUtils {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.instance);
    }

    public static int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        preferences().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return getBooleanOr(key, false);
    }

    public static boolean getBooleanOr(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
