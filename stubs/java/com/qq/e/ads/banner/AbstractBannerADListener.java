package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

/**
 * Stands in for Tencent's ad SDK (not served): the banner's callbacks.
 */
public abstract class AbstractBannerADListener {

    public abstract void onNoAD(AdError error);

    public void onADReceiv() {
    }

    public void onADClicked() {
    }
}
