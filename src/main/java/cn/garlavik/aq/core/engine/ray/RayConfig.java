/*
 * Identifies a Ray engine setup by the side it plays, and equality and hash use mIsBlack alone.
 */
package cn.garlavik.aq.core.engine.ray;

import cn.garlavik.aq.core.engine.IConfig;

public class RayConfig implements IConfig {

    private static final long serialVersionUID = 42L;

    public boolean mIsBlack;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RayConfig)) {
            return false;
        }

        RayConfig that = (RayConfig) o;

        // Any two black-side configs are therefore equal, and each differs from any white-side
        // one.
        return mIsBlack == that.mIsBlack;
    }

    @Override
    public int hashCode() {
        return mIsBlack ? 1 : 0;
    }
}
