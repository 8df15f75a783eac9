/*
 * Builds gokifu.com listing and search URLs and scrapes each listed game from the returned HTML
 * into an SGF record. Detail pages are passed through unchanged by IdentityParser. The site
 * language in the path follows the device locale. Callers count pages from zero, while the site's
 * p parameter counts from one.
 */
package cn.garlavik.aq.common.crawler.gokifu;

import android.net.Uri;
import android.text.TextUtils;

import cn.garlavik.aq.common.crawler.ContentParser;
import cn.garlavik.aq.common.crawler.SgfSource;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.lib.base.util.DeviceUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GokifuCrawler implements SgfSource {

    @Override
    public String buildUrl(int page, String key) {
        // English is the default, and Chinese is checked before Korean, so a device that passes
        // both checks gets "zh".
        String language = "en";
        if (DeviceUtil.isChinese()) {
            language = "zh";
        } else if (DeviceUtil.isKoreanLocale()) {
            language = "ko";
        }
        // A null or empty key gives the plain index page; for example, page 0 becomes p=1.
        if (TextUtils.isEmpty(key)) {
            return "http://gokifu.com/" + language + "/index.php?p=" + (page + 1);
        }
        // The key is URL-encoded, so spaces, "&" and other characters stay inside the q parameter.
        return "http://gokifu.com/" + language + "/index.php?p=" + (page + 1) + "&q=" + Uri.encode(key);
    }

    @Override
    public ArrayList<SGF> parseSgfs(String html) {
        ArrayList<SGF> sgfs = new ArrayList<>();
        // Each match spans one game block: groups 1 and 3 are the two player names, groups 2 and 4
        // are their parenthesised text (not read), 5 is the date, 6 the result and 7 the link
        // after the view icon. The double spaces and newlines must match the page exactly, or
        // find() fails and the list comes back empty.
        String strReg = "<div class=\".*?\">\n<div  class=\"player_name\" ><img src=\".*?\" >&nbsp;<a href=\".*?\"  title=\".*?\" >(.*?)</a>&nbsp;\\((.*?)\\)</div>\n<div  class=\"player_name\" ><img src=\".*?\" >&nbsp;<a href=\".*?\"  title=\".*?\" >(.*?)</a>&nbsp;\\((.*?)\\)</div>\n<div  class=\"game_date\" >(.*?)</div>\n<div  class=\"game_result\" >(.*?)</div>\n<div class=\"game_type\"><a href=\".*?\"  ><img src=\"/images/view.png\"  title=\".*?\"></a>&nbsp;<a href=\"(.*?)\"  >";
        // CASE_INSENSITIVE tolerates tag case changes, but without DOTALL no .*? group can span a
        // line break.
        Pattern pattern = Pattern.compile(strReg, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            SGF sgf = new SGF();
            sgf.mBlackPlayer = matcher.group(1);
            sgf.mWhitePlayer = matcher.group(3);
            sgf.mDate = matcher.group(5);
            sgf.mResult = matcher.group(6);
            sgf.mUrl = matcher.group(7);
            sgfs.add(sgf);
        }
        return sgfs;
    }

    @Override
    public ContentParser getParser() {
        return new IdentityParser();
    }
}
