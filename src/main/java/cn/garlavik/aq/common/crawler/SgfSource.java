package cn.garlavik.aq.common.crawler;

import cn.garlavik.aq.common.sgf.SGF;

import java.util.ArrayList;

/**
 * One site listing game records: its list URL, how a list page becomes games, and how a game page
 * becomes a record.
 */
public interface SgfSource {

    /**
     * @param page zero-based page
     * @param key  search keyword, empty for the plain list
     */
    String buildUrl(int page, String key);

    /**
     * One list page to games; a RuntimeException thrown here is reported as a failure by
     * SgfCrawler.
     */
    ArrayList<SGF> parseSgfs(String html);

    /**
     * Parser for a single game's page; its extra ends up in the callback.
     */
    ContentParser getParser();

    /**
     * Charset the list pages are decoded with.
     */
    default String getCharset() {
        return "UTF-8";
    }
}
