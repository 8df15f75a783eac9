/*
 * Holds the settings for one Leela engine run: weight file, po, threads, resign ratio, SGF path,
 * colour, ladder patch and margin time, with defaults for each. equals and hashCode cover all
 * eight of these fields, so two configs with the same values compare and hash alike.
 */
package cn.garlavik.aq.core.engine.leela;

import cn.garlavik.aq.core.engine.IConfig;
import cn.garlavik.aq.util.StoragePaths;

/**
 * Leela配置参数
 */
public class LeelaConfig implements IConfig {

    private static final long serialVersionUID = 42L;

    /**
     * 默认的权重文件路径
     */
    public static final String DEFAULT_WEIGHT = StoragePaths.getDirectory(5) + "Weight-i8-128x10.gz";

    /**
     * 网络权值文件路径
     */
    public String mWeight = DEFAULT_WEIGHT;

    /**
     * po参数，默认1600
     */
    public int mPo = 1600;

    /**
     * 线程数量
     */
    public int mThread = 4;

    /**
     * 认输胜率
     */
    public int mResignRatio = 2;

    /**
     * SGF路径
     */
    public String mSGFPath;

    /**
     * 是否当前分析执黑
     */
    public boolean mIsBlack;

    /**
     * 是否应用征子补丁
     */
    public boolean mLadderPatch = false;

    /**
     * 余量时间
     */
    public int mMarginTime = 0;

    /**
     * Compares all eight settings. The two string fields use a null-safe comparison, so two nulls
     * count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LeelaConfig)) {
            return false;
        }

        LeelaConfig config = (LeelaConfig) o;

        if (mPo != config.mPo) {
            return false;
        }
        if (mThread != config.mThread) {
            return false;
        }
        if (mResignRatio != config.mResignRatio) {
            return false;
        }
        if (mIsBlack != config.mIsBlack) {
            return false;
        }
        if (mLadderPatch != config.mLadderPatch) {
            return false;
        }
        if (mMarginTime != config.mMarginTime) {
            return false;
        }
        if (mWeight != null ? !mWeight.equals(config.mWeight) : config.mWeight != null) {
            return false;
        }
        return mSGFPath != null ? mSGFPath.equals(config.mSGFPath) : config.mSGFPath == null;
    }

    /**
     * Combines the same fields as equals with the usual multiplier of 31, mapping booleans to 1 or
     * 0 and null strings to 0, so equal configs hash alike.
     */
    @Override
    public int hashCode() {
        int result = mWeight != null ? mWeight.hashCode() : 0;
        result = 31 * result + mPo;
        result = 31 * result + mThread;
        result = 31 * result + mResignRatio;
        result = 31 * result + (mIsBlack ? 1 : 0);
        result = 31 * result + (mLadderPatch ? 1 : 0);
        result = 31 * result + mMarginTime;
        result = 31 * result + (mSGFPath != null ? mSGFPath.hashCode() : 0);
        return result;
    }

}
