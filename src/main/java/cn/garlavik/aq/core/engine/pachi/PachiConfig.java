/*
 * Holds Pachi's options: a resign percentage and the colour the engine plays. equals and hashCode
 * cover both fields, so two configs with the same values count as one key.
 */
package cn.garlavik.aq.core.engine.pachi;

import cn.garlavik.aq.core.engine.IConfig;

/**
 * Pachi引擎配置
 */
public class PachiConfig implements IConfig {

    private static final long serialVersionUID = 42L;

    /**
     * Given in percent; PachiEngine divides it by 100, so 10 becomes 0.1.
     */
    public int mResignRatio = 10; // 投降阈值（胜率低于这个值则投降），百分数表示
    public boolean mIsBlack; // 是否执黑先行

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PachiConfig)) return false;

        PachiConfig that = (PachiConfig) o;

        if (mResignRatio != that.mResignRatio) return false;
        return mIsBlack == that.mIsBlack;
    }

    @Override
    public int hashCode() {
        int result = mResignRatio;
        // Mixes the colour into the ratio. For example, ratio 10 as black gives 31 * 10 + 1 = 311.
        result = 31 * result + (mIsBlack ? 1 : 0);
        return result;
    }
}
