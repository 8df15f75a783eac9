package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stands in for Google's AdMob SDK banner (an ad service): an empty view that loads no ad and
 * tells its listener so (onAdFailedToLoad, code 3: no fill).
 */
public class AdView extends FrameLayout {

    private AdListener mListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (mListener != null) {
            // Reported at once inside loadAd, while AdMob reports after its request.
            mListener.onAdFailedToLoad(3);
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        mListener = null;
    }
}
