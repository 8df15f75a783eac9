package com.google.android.gms.ads;

/**
 * Stands in for Google's AdMob SDK (an ad service): an ad request, with nothing in it.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
