package com.qq.e.ads.banner;

/**
 * Stands in for Tencent's ad SDK (not served): the banner size.
 */
public enum ADSize {
    BANNER
}
