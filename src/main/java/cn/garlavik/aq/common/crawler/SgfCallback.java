package cn.garlavik.aq.common.crawler;

import cn.garlavik.aq.common.sgf.SGF;

import java.util.ArrayList;

/**
 * Result of a SgfCrawler list crawl, called off the UI thread.
 */
public interface SgfCallback {

    void onSuccess(ArrayList<SGF> sgfList);

    /**
     * Also called when the source's parseSgfs throws a RuntimeException.
     */
    void onFailure();
}
