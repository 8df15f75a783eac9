package cn.garlavik.aq.module.play;

import cn.garlavik.aq.module.common.GameContext;

/**
 * 人机对弈的独有状态
 */
public class PlayState extends GameContext {

    // 用户是否可以走棋
    public boolean canPlay;
    // 已经走了一步 不能重复走
    public boolean hasPendingMove;
}
