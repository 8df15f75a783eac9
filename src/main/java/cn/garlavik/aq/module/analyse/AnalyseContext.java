/*
 * Analysis-mode game state that adds the analyser engine to the shared game context.
 */
package cn.garlavik.aq.module.analyse;

import cn.garlavik.aq.core.engine.Analyser;
import cn.garlavik.aq.module.common.GameContext;

/**
 * 研究模式
 */
public class AnalyseContext extends GameContext {

    public Analyser engine;

}
