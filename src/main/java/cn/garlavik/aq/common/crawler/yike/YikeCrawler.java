/*
 * Reads the yike live-game list API as JSON and turns each listed game into an SGF record whose
 * URL points at that game's detail endpoint. YikeDetailParser, supplied by getParser, unwraps the
 * detail JSON. The search key is ignored, so every query pages the same official list. Each SGF
 * also carries its whole LiveSGF in mExtra.
 */
package cn.garlavik.aq.common.crawler.yike;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.crawler.ContentParser;
import cn.garlavik.aq.common.crawler.SgfSource;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.lib.base.BaseApplication;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class YikeCrawler implements SgfSource {

    /**
     * A single shared Gson instance; Gson instances are thread-safe, so concurrent parses can
     * share it.
     */
    private static Gson gson = new Gson();

    @Override
    public String buildUrl(int page, String key) {
        // A zero-based page becomes one-based in the path, so page 0 requests
        // .../lists/1/0/official/1.
        return "http://api.yikeweiqi.com/golive/lists/" + (page + 1) + "/0/official/1";
    }

    @Override
    public ArrayList<SGF> parseSgfs(String html) {
        ArrayList<SGF> sgfs = new ArrayList<>();
        // Gson returns null for empty input, which yields an empty list; malformed JSON throws out
        // of this method.
        LiveSGFListsResponse response = gson.fromJson(html, LiveSGFListsResponse.class);
        if (response != null) {
            LiveSGFListsResult result = response.getResult();
            // A Result without a list gives an empty page.
            if (result != null && result.getList() != null) {
                List<LiveSGF> lives = result.getList();
                for (LiveSGF live : lives) {
                    SGF sgf = new SGF();
                    sgf.mUrl = "http://api.yikeweiqi.com/golive/detail/" + live.getId() + "/1";
                    sgf.mGameName = live.getGameName();
                    // STATUS_LIVE_NOTICE and STATUS_ON_LIVE show localized strings, and only
                    // STATUS_END uses the game's own result; any other status leaves mResult
                    // untouched.
                    switch (live.getStatus()) {
                        case LiveSGF.STATUS_LIVE_NOTICE:
                            sgf.mResult = BaseApplication.instance.getString(R.string.status_live_notice);
                            break;
                        case LiveSGF.STATUS_ON_LIVE:
                            sgf.mResult = BaseApplication.instance.getString(R.string.status_on_live);
                            break;
                        case LiveSGF.STATUS_END:
                            sgf.mResult = live.getGameResult();
                            break;
                    }
                    sgf.mBlackPlayer = live.getBlackName();
                    sgf.mWhitePlayer = live.getWhiteName();
                    sgf.mDate = live.getGameDate();
                    sgf.mExtra = live;
                    sgfs.add(sgf);
                }
            }
        }
        return sgfs;
    }

    @Override
    public ContentParser getParser() {
        return new YikeDetailParser();
    }
}
