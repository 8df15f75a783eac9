package cn.garlavik.aq.common.crawler;

/**
 * Cuts the game record out of a downloaded page.
 */
public interface ContentParser {

    /**
     * Returns the cut-out text, or null when the page holds none; null makes the fetch report
     * failure.
     */
    String parse(String html);

    /**
     * Charset the page is decoded with.
     */
    default String getCharset() {
        return "UTF-8";
    }

    /**
     * Extra data found by the last parse (Serializable), or null.
     */
    default Object getExtra() {
        return null;
    }
}
