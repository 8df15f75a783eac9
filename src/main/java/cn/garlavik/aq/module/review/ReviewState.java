/*
 * Review-screen state: analysis context plus the comment tab's text view.
 */
package cn.garlavik.aq.module.review;

import android.widget.TextView;

import cn.garlavik.aq.module.analyse.AnalyseContext;

public class ReviewState extends AnalyseContext {
    public TextView scrollText;
}
