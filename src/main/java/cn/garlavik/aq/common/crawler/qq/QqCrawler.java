/*
 * Builds weiqi.qq.com listing and title-search URLs and scrapes each listed game into an SGF
 * record. PlayerContainerParser then cuts the game out of the detail page. Pages count from zero
 * here and from one in the URL. The result text decides which captured name becomes black.
 */
package cn.garlavik.aq.common.crawler.qq;

import android.net.Uri;
import android.text.TextUtils;

import cn.garlavik.aq.common.crawler.ContentParser;
import cn.garlavik.aq.common.crawler.SgfSource;
import cn.garlavik.aq.common.sgf.SGF;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QqCrawler implements SgfSource {

    @Override
    public String buildUrl(int page, String key) {
        // A null or empty key gives the plain listing; otherwise the encoded key is a path
        // segment, so page 0 with key "abc" gives .../search/title/abc/p/1.html.
        if (TextUtils.isEmpty(key)) {
            return "http://weiqi.qq.com/qipu/index/p/" + (page + 1) + ".html";
        }
        return "http://weiqi.qq.com/qipu/search/title/" + Uri.encode(key) + "/p/" + (page + 1) + ".html";
    }

    @Override
    public ArrayList<SGF> parseSgfs(String html) {
        ArrayList<SGF> sgfs = new ArrayList<>();
        // The title reads "name&nbsp;player1 执 colour…胜 player2": group 3 holds the colour stated
        // in group 4 and group 5 holds the other colour.
        String strReg = "<a class=\"px14\" href=\"(.*?)\"><h4>(.*?)&nbsp;(.*?)执(.*?胜)(.*?)</h4></a>\\s*</td>\\s*<td>(.*?)</td>";
        Pattern pattern = Pattern.compile(strReg, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            SGF sgf = new SGF();
            // The captured href is site-relative, so the host is prefixed.
            sgf.mUrl = "http://weiqi.qq.com" + matcher.group(1);
            sgf.mGameName = matcher.group(2);
            sgf.mResult = matcher.group(4);
            // Example: a group 4 of "白中盘胜" puts group 5 as black and group 3 as white; any other
            // result keeps group 3 as black.
            if (sgf.mResult.startsWith("白")) {
                sgf.mBlackPlayer = matcher.group(5);
                sgf.mWhitePlayer = matcher.group(3);
            } else {
                sgf.mBlackPlayer = matcher.group(3);
                sgf.mWhitePlayer = matcher.group(5);
            }
            // Group 6 is the table cell that follows the title link.
            sgf.mDate = matcher.group(6);
            sgfs.add(sgf);
        }
        return sgfs;
    }

    @Override
    public ContentParser getParser() {
        return new PlayerContainerParser();
    }
}
