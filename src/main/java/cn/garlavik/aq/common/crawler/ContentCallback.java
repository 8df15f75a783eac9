package cn.garlavik.aq.common.crawler;

/**
 * Result of a ContentCrawler fetch, called off the UI thread.
 */
public interface ContentCallback {

    /**
     * @param extra the parser's extra data (Serializable), or null
     */
    void onSuccess(String content, Object extra);

    /**
     * Called for a malformed URL, a failed or unsuccessful response, or a parse that gave null.
     */
    void onFailure();
}
