package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

/**
 * Stands in for Tencent's ad SDK banner (not served): an empty view that loads no ad and tells
 * its listener so (onNoAD, code 5004: no ad to show).
 */
public class BannerView extends FrameLayout {

    private AbstractBannerADListener mListener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setShowClose(boolean showClose) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        mListener = listener;
    }

    public void loadAD() {
        if (mListener != null) {
            // Reported at once inside loadAD; the SDK reports after its request.
            mListener.onNoAD(new AdError(5004));
        }
    }

    public void destroy() {
        mListener = null;
    }
}
