package com.qq.e.comm.util;

/**
 * Stands in for Tencent's ad SDK (not served): why no ad came.
 */
public class AdError {

    private final int mErrorCode;

    public AdError(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
