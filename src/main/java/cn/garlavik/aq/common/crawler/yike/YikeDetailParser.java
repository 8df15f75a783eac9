/*
 * Unwraps a yike detail JSON reply: parse returns the live game's content instead of the JSON and
 * stores the branches map, which getExtra exposes afterwards.
 */
package cn.garlavik.aq.common.crawler.yike;

import cn.garlavik.aq.common.crawler.ContentParser;

import com.google.gson.Gson;

public class YikeDetailParser implements ContentParser {

    private LiveSGFDetailBranches branches;
    private static Gson gson = new Gson();

    @Override
    public String parse(String html) {
        LiveSGFDetailResponse response = gson.fromJson(html, LiveSGFDetailResponse.class);
        if (response != null) {
            LiveSGFDetailResult result = response.getResult();
            // Without a Result, the raw JSON is returned unchanged and branches keeps whatever an
            // earlier parse stored.
            if (result != null) {
                branches = result.getBranch();
                html = result.getLive().getContent();
            }
        }
        return html;
    }

    @Override
    public Object getExtra() {
        return getBranches();
    }

    public LiveSGFDetailBranches getBranches() {
        return branches;
    }
}
