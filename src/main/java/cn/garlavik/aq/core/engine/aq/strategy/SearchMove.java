/*
 * Candidate move in the search tree, holding a board index, prior policy, network value, backed-up
 * search value and the colour that plays it. Positions are laid out on 19 columns with -1 for a
 * pass, and values below zero mean not yet set.
 */
package cn.garlavik.aq.core.engine.aq.strategy;

import android.graphics.Point;

import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.lib.base.util.NumberUtil;
import cn.garlavik.lib.gtp.GtpCoordinates;

import java.io.Serializable;

// 搜索走法的类
public class SearchMove implements Serializable, Cloneable {

    private static final long serialVersionUID = 42L;

    public int mPosition = -1; // 走子位置
    public float mPolicy; // 策略概率
    public float mValue = -1; // 胜率
    public float mSearchValue = -1; // 搜索胜率
    public byte mColor; // 落子颜色

    public FeatureBoard mBoard; // 搜索到该节点的棋盘

    @Override
    protected SearchMove clone() throws CloneNotSupportedException {
        // super.clone is shallow, so the copy shares the same mBoard reference.
        return (SearchMove) super.clone();
    }

    // 获取坐标
    public String getCoordinate() {
        // Row-major index: 60 gives column 60 % 19 = 3 and row 60 / 19 = 3 before GTP conversion.
        return GtpCoordinates.toVertex(new Point(mPosition % 19, mPosition / 19), 19);
    }

    public String getPlayer() {
        return mColor == 1 ? "B" : "W";
    }

    // 获取综合分数
    public float getScore() {
        // Value outweighs policy, e.g. policy 0.4 and value 0.55 give 4 + 55 = 59.
        return mPolicy * 10 + getValue() * 100;
    }

    // 获取价值评估
    public float getValue() {
        return mSearchValue >= 0 ? mSearchValue : mValue;
    }

    @Override
    public String toString() {
        float value = getValue();
        return getCoordinate() + " {"
                + getPlayer()
                + " P:" + NumberUtil.format(mPolicy * 100, 1) + "%"
                + (mValue >= 0 ? " V:" + NumberUtil.format(mValue, 3) : "")
                + (value >= 0 ? " E:" + NumberUtil.format(value, 3) : "")
                + (value >= 0 ? " S:" + NumberUtil.format(getScore(), 3) : "")
                + "}";
    }
}
