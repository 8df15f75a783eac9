/*
 * Turns a source's list pages into games: crawl builds the page URL from the source, fetches the
 * raw HTML through a pass-through ContentCrawler, and has the source parse it into SGF records for
 * the callback. Game pages use separate crawlers from newContentCrawler, which cancel does not
 * reach.
 */
package cn.garlavik.aq.common.crawler;

import cn.garlavik.aq.common.sgf.SGF;

import java.util.ArrayList;

/**
 * Crawls a source's list pages into games.
 */
public class SgfCrawler {

    private final SgfSource mSource;

    /**
     * Fetches the list pages as they are, decoded with the source's charset.
     */
    private final ContentCrawler mListCrawler;

    public SgfCrawler(SgfSource source) {
        mSource = source;
        mListCrawler = new ContentCrawler(new ContentParser() {
            @Override
            public String parse(String html) {
                return html;
            }

            @Override
            public String getCharset() {
                // Read on every response, so the list is decoded with whatever charset the source
                // reports at that moment.
                return mSource.getCharset();
            }
        });
    }

    public void crawl(int page, SgfCallback callback) {
        // An empty key asks the source for the plain, unsearched list.
        crawl(page, "", callback);
    }

    public void crawl(int page, String key, SgfCallback callback) {
        mListCrawler.fetch(mSource.buildUrl(page, key), new ContentCallback() {
            @Override
            public void onSuccess(String content, Object extra) {
                ArrayList<SGF> list;
                // A runtime exception from the source's parsing is reported as a failure instead
                // of escaping into the network callback.
                try {
                    list = mSource.parseSgfs(content);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    callback.onFailure();
                    return;
                }
                callback.onSuccess(list);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    public void cancel() {
        mListCrawler.cancel();
    }

    /**
     * A crawler for one game's page, with the source's parser.
     */
    public ContentCrawler newContentCrawler() {
        return new ContentCrawler(mSource.getParser());
    }
}
