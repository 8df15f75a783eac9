/*
 * Three global mutable switches for ads, heat map and terrain map, each initially true.
 */
package cn.garlavik.aq.module.common;

public class FeatureFlags {

    public static boolean showAds = true;
    public static boolean showHeatMap = true;
    public static boolean showTerrainMap = true;

}
