/*
 * Passes fetched content through unchanged, for sources whose detail response needs no extraction.
 */
package cn.garlavik.aq.common.crawler.gokifu;

import cn.garlavik.aq.common.crawler.ContentParser;

public class IdentityParser implements ContentParser {

    @Override
    public String parse(String html) {
        return html;
    }

}
