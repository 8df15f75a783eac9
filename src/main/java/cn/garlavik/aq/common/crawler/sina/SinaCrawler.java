/*
 * Builds GBK-encoded listing and keyword URLs for duiyi.sina.com.cn and scrapes games in two
 * passes. The first pass reads the text cells, five per game. The second pass hands out the .sgf
 * links in order. The passes share only the list, so they depend on games and links appearing in
 * the same order. GbkParser passes detail content through and declares GBK.
 */
package cn.garlavik.aq.common.crawler.sina;

import android.text.TextUtils;

import cn.garlavik.aq.common.crawler.ContentParser;
import cn.garlavik.aq.common.crawler.SgfSource;
import cn.garlavik.aq.common.sgf.SGF;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SinaCrawler implements SgfSource {

    @Override
    public String getCharset() {
        return "GBK";
    }

    @Override
    public String buildUrl(int page, String key) {
        StringBuilder sb = new StringBuilder();
        // The page number is used as given, with no +1 as in the other sources.
        sb.append("http://duiyi.sina.com.cn/gibo/new_gibo.asp?cur_page=").append(page);
        if (!TextUtils.isEmpty(key)) {
            try {
                // The keyword is encoded with the charset from getCharset; if that charset is
                // unsupported, the trace is printed and the URL returned has no keyword.
                String keyword = URLEncoder.encode(key, getCharset());
                sb.append("&key=1&keyword=").append(keyword);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    @Override
    public ArrayList<SGF> parseSgfs(String html) {
        ArrayList<SGF> sgfs = new ArrayList<>();

        // Each game is listed as five cells: date, black, white, game name, result
        String strReg = "<div align=.*?</div>";
        Pattern pattern = Pattern.compile(strReg, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        SGF sgf = null;
        int index = 0;
        while (matcher.find()) {
            String str = matcher.group();
            if (str.startsWith("<div align=") && str.endsWith("</div>")) {
                // Dropping 20 characters assumes every opening tag is exactly 20 characters long;
                // the last six are the closing </div>.
                str = str.substring(20, str.length() - 6);
                str = str.replaceAll("&nbsp;", " ");
                // index counts the cells of the current game from 0 to 4, and case 0 starts a new
                // SGF, so one extra or missing cell shifts every later field.
                switch (index) {
                    case 0:
                        sgf = new SGF();
                        sgf.mDate = str.trim();
                        index++;
                        break;
                    case 1:
                        sgf.mBlackPlayer = str.trim();
                        index++;
                        break;
                    case 2:
                        sgf.mWhitePlayer = str.trim();
                        index++;
                        break;
                    case 3:
                        sgf.mGameName = str.trim();
                        index++;
                        break;
                    case 4:
                        sgf.mResult = str.trim();
                        index++;
                        break;
                }
                // Only complete five-cell groups are added; leftover cells at the end never reach
                // the list.
                if (index == 5) {
                    index = 0;
                    sgfs.add(sgf);
                }
            }
        }

        // Every third sgf link belongs to the next game in order
        strReg = "http://duiyi\\.sina\\.com\\.cn/cgibo/.*?\\.sgf";
        pattern = Pattern.compile(strReg, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(html);
        // index counts links within a group of three, and pos is the next game to get a URL.
        // Surplus links are ignored. Example: with links L1 to L6 and two games, L3 goes to game 0
        // and L6 to game 1.
        index = 0;
        int pos = 0;
        while (matcher.find()) {
            index++;
            String str = matcher.group();
            if (index == 3) {
                if (sgfs.size() > pos) {
                    sgfs.get(pos).mUrl = str;
                    pos++;
                }
                index = 0;
            }
        }

        return sgfs;
    }

    @Override
    public ContentParser getParser() {
        return new GbkParser();
    }
}
