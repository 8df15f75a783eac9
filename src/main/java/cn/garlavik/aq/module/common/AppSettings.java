/*
 * Static getters and setters for user preferences, each pair reading and writing one string key
 * through SettingsUtils. Getters fall back to a fixed default when the key has never been written.
 */
package cn.garlavik.aq.module.common;

import cn.garlavik.aq.util.SettingsUtils;

public class AppSettings {

    /**
     * Returns 0 when no move way has been stored.
     */
    public static int getMoveWay() {
        return SettingsUtils.getInt("KEY_MOVE_WAY", 0);
    }

    public static void setMoveWay(int moveWay) {
        SettingsUtils.putInt("KEY_MOVE_WAY", moveWay);
    }

    /**
     * Uses the same key string as isDisplayCoordinates; renaming one without the other would split
     * the setting in two.
     */
    public static void setDisplayCoordinates(boolean display) {
        SettingsUtils.putBoolean("KEY_DISPLAY_COORDINATES", display);
    }

    /**
     * Defaults to 1 when unset; setDrawNumberStyle writes the same key.
     */
    public static int getDrawNumberStyle() {
        return SettingsUtils.getInt("KEY_DRAW_NUMBER_STYLE", 1);
    }

    public static void setDrawNumberStyle(int drawNumberStyle) {
        SettingsUtils.putInt("KEY_DRAW_NUMBER_STYLE", drawNumberStyle);
    }

    public static void setPutStoneSoundEnable(boolean enable) {
        SettingsUtils.putBoolean("KEY_PUT_STONE_SOUND_ENABLE", enable);
    }

    /**
     * Defaults to 1 when unset.
     */
    public static int getStoneSize() {
        return SettingsUtils.getInt("KEY_STONE_SIZE", 1);
    }

    public static void setStoneSize(int stoneSize) {
        SettingsUtils.putInt("KEY_STONE_SIZE", stoneSize);
    }

    public static void setTakeStoneSoundEnable(boolean enable) {
        SettingsUtils.putBoolean("KEY_TAKE_STONE_SOUND_ENABLE", enable);
    }

    /**
     * Defaults to 6 when no theme has been saved.
     */
    public static int getThemeStyle() {
        return SettingsUtils.getInt("KEY_THEME_STYLE", 6);
    }

    public static void setThemeStyle(int themeStyle) {
        SettingsUtils.putInt("KEY_THEME_STYLE", themeStyle);
    }

    /**
     * All three boolean flags default to true, so coordinates and both stone sounds stay on until
     * a setter stores false.
     */
    public static boolean isDisplayCoordinates() {
        return SettingsUtils.getBooleanOr("KEY_DISPLAY_COORDINATES", true);
    }

    public static boolean isPutStoneSoundEnable() {
        return SettingsUtils.getBooleanOr("KEY_PUT_STONE_SOUND_ENABLE", true);
    }

    public static boolean isTakeStoneSoundEnable() {
        return SettingsUtils.getBooleanOr("KEY_TAKE_STONE_SOUND_ENABLE", true);
    }

}
