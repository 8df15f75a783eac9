package com.google.android.gms.ads;

/**
 * Stands in for Google's AdMob SDK (an ad service): the banner's callbacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClicked() {
    }
}
