package com.google.android.gms.ads;

/**
 * Stands in for Google's AdMob SDK (an ad service): the banner size.
 */
public enum AdSize {
    BANNER
}
