package cn.garlavik.aq.module.battle;

import cn.garlavik.aq.module.common.GameContext;

/**
 * 对战页面使用的对局上下文
 */
public class BattleSession extends GameContext {
}
