package cn.garlavik.aq.module.live;

import android.widget.TextView;

import cn.garlavik.aq.module.analyse.AnalyseContext;

/**
 * Analysis context with the comment tab's view.
 */
public class LiveAnalyseView extends AnalyseContext {

    public TextView commentView;

}
