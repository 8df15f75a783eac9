/*
 * Extracts the text between the player-container div's opening tag and the first closing div tag
 * after it, and discards the rest of the page.
 */
package cn.garlavik.aq.common.crawler.qq;

import cn.garlavik.aq.common.crawler.ContentParser;

public class PlayerContainerParser implements ContentParser {

    @Override
    public String parse(String html) {
        String id = "<div class=\"panel-body eidogo-player-auto modal-content\" id=\"player-container\">";
        int pos = html.indexOf(id);
        html = html.substring(pos + id.length());
        pos = html.indexOf("</div>");
        html = html.substring(0, pos);

        return html;
    }
}
