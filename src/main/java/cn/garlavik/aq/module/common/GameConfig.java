/*
 * Settings of one game, read by BoardActivity: komi and handicap for the board models, komi and
 * each side's time for the engines, and an SGF path filled in when a game is exported for review.
 * The defaults are 7.5 komi, human playing black, no handicap and a time of 5 for each side.
 */
package cn.garlavik.aq.module.common;

import cn.garlavik.aq.core.engine.IConfig;

import java.io.Serializable;

/**
 * 对弈配置
 */
public class GameConfig implements Serializable {

    /**
     * Fixed so instances stay readable after serialization as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 42L;

    public float mKomi = 7.5f;

    // 是否是人执黑
    public boolean mIsHumanBlack = true;

    /**
     * Passed to the GoBoard when setGameConfig builds the board.
     */
    public int mHandicap = 0;

    // 黑棋时间
    public int mBlackTime = 5;
    // 白棋时间
    public int mWhiteTime = 5;

    // 执黑配置
    public IConfig mBlackConfig;
    // 执白配置
    public IConfig mWhiteConfig;
    // 分析配置
    public IConfig mAnalyseConfig;

    /**
     * Set by the review export to the path of the written SGF file.
     */
    public String mSGFPath;

    public int mLevel;

    @Override
    public String toString() {
        return "GameConfig{" +
                "mKomi=" + mKomi +
                ", mIsHumanBlack=" + mIsHumanBlack +
                ", mHandicap=" + mHandicap +
                ", mBlackTime=" + mBlackTime +
                ", mWhiteTime=" + mWhiteTime +
                ", mBlackConfig=" + mBlackConfig +
                ", mWhiteConfig=" + mWhiteConfig +
                ", mAnalyseConfig=" + mAnalyseConfig +
                ", mSGFPath='" + mSGFPath + '\'' +
                ", mLevel=" + mLevel +
                '}';
    }
}
