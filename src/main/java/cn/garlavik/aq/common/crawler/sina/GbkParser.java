package cn.garlavik.aq.common.crawler.sina;

import cn.garlavik.aq.common.crawler.ContentParser;

/**
 * Marks pages from this source as GBK so they are decoded with that charset; the content itself
 * passes through unchanged.
 */
public class GbkParser implements ContentParser {

    @Override
    public String getCharset() {
        return "GBK";
    }

    @Override
    public String parse(String html) {
        return html;
    }
}
