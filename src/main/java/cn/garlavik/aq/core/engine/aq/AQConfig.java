/*
 * Engine settings used as the key of both engine registries. Equality and hash cover all three
 * fields, so two configs with the same mPo, mResignRatio and mIsBlack share one registry entry.
 */
package cn.garlavik.aq.core.engine.aq;

import cn.garlavik.aq.core.engine.IConfig;

public class AQConfig implements IConfig {

    private static final long serialVersionUID = 42L;

    public int mPo = 1600;
    public int mResignRatio = 2;
    public boolean mIsBlack;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AQConfig))
            return false;
        AQConfig entry = (AQConfig) obj;
        if (mPo != entry.mPo)
            return false;
        if (mResignRatio != entry.mResignRatio) {
            return false;
        }
        if (mIsBlack != entry.mIsBlack) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 0;
        hash = prime * hash + mPo;
        hash = prime * hash + mResignRatio;
        // For the defaults 1600, 2, false the hash is (31 * 1600 + 2) * 31 = 1537662.
        hash = prime * hash + (mIsBlack ? 1 : 0);
        return hash;
    }
}
