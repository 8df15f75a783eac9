/*
 * Serializable base for one suggested move from an analysis round: coordinate, value, prior,
 * playout count, following variation and color are public fields, and each subclass decides how
 * getScore ranks moves.
 */
package cn.garlavik.aq.core.engine;

import java.io.Serializable;

public abstract class AnalyseMove implements Serializable {

    private static final long serialVersionUID = 42L;

    /**
     * 落子坐标
     */
    public String mCoordinate;

    /**
     * 当前估值
     */
    public float mValue;

    /**
     * 落子先验概率
     */
    public float mPolicy;

    /**
     * 总模拟次数
     */
    public int mPlayouts;

    /**
     * 后续变化
     */
    public String[] mVariations = new String[0];

    /**
     * 当前落子颜色
     */
    public byte mColor;

    public abstract float getScore();

    @Override
    public String toString() {
        return mCoordinate + " - " + mValue;
    }
}
