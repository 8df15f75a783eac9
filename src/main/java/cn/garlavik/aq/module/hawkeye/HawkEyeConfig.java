package cn.garlavik.aq.module.hawkeye;

import cn.garlavik.aq.module.common.GameConfig;

/**
 * 鹰眼分析配置: a game config with the analysis time given to each move.
 */
public class HawkEyeConfig extends GameConfig {

    /**
     * Kept fixed so saved configs still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 42L;

    // 每手分析时间（秒）
    public int mAnalyseTimePerMove = 5;
}
