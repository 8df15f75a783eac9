/*
 * Two sources feed the same LeelaWeight type: a Bmob query for recommended weights and a scraped
 * web page for the official ones. Each fetch reports through LeelaWeightCallback and, on success,
 * first stores its list in CacheManager. The matching getter reads that list back, or returns an
 * empty list if nothing is cached. The history queue is loaded from the cache once, in the
 * constructor, and every addHistory writes the whole queue back.
 */
package cn.garlavik.aq.module.leela;

import android.text.TextUtils;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.gtp.LimitQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that fetches the recommended and official weight lists, caches both in CacheManager,
 * and keeps the history of used weight paths.
 */
public class LeelaWeightHolder {
    private static LeelaWeightHolder instance = new LeelaWeightHolder();

    public static LeelaWeightHolder getInstance() {
        return instance;
    }

    /**
     * One client with 20-second connect and read timeouts is shared by every official list
     * request.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(20000, TimeUnit.MILLISECONDS)
            .readTimeout(20000, TimeUnit.MILLISECONDS).build();

    private LimitQueue<LeelaHistoryWeight> historyQueue;

    /**
     * Copies the cached entries into a fresh queue of capacity 128 instead of keeping the cached
     * object. A missing or empty cache leaves the queue empty.
     */
    private LeelaWeightHolder() {
        historyQueue = new LimitQueue<>(128);
        LimitQueue<LeelaHistoryWeight> queue = (LimitQueue<LeelaHistoryWeight>) CacheManager.getInstance().get("KEY_CACHE_HISTORY_WEIGHTS");
        if (queue != null && !queue.isEmpty()) {
            historyQueue.addAll(queue);
        }
    }

    /**
     * Asks for at most 100 records, newest updatedAt first. On success the list is cached before
     * it is passed on, so a later getRecommendWeights sees the same data.
     */
    public void fetchRecommendWeights(LeelaWeightCallback callback) {
        BmobQuery<LeelaWeight> bmobQuery = new BmobQuery<>();
        bmobQuery.setLimit(100);
        bmobQuery.order("-updatedAt");
        bmobQuery.findObjects(new FindListener<LeelaWeight>() {
            @Override
            public void done(List<LeelaWeight> weights, BmobException e) {
                if (e == null) {
                    CacheManager.getInstance().put("KEY_CACHE_RECOMMEND_WEIGHTS", (ArrayList<LeelaWeight>) weights);
                    callback.onSuccess(weights);
                } else {
                    callback.onError();
                }
            }
        });
    }

    public void addHistory(String path) {
        LeelaHistoryWeight weight = new LeelaHistoryWeight();
        weight.mPath = path;
        // Any entry equal to the new one, by LeelaHistoryWeight's equality, is removed before the
        // new one is offered at the end. The full queue is then cached again.
        historyQueue.remove(weight);
        historyQueue.offer(weight);
        CacheManager.getInstance().put("KEY_CACHE_HISTORY_WEIGHTS", historyQueue);
    }

    public List<LeelaWeight> getRecommendWeights() {
        ArrayList<LeelaWeight> cache = (ArrayList<LeelaWeight>) CacheManager.getInstance().get("KEY_CACHE_RECOMMEND_WEIGHTS");
        return cache == null ? new ArrayList<>() : cache;
    }

    /**
     * LeelaZ官方网络列表
     */
    public Call fetchOfficialWeights(LeelaWeightCallback callback) {
        // The call is returned so the caller can cancel it. A cancelled call ends in onFailure,
        // which then returns without calling onError, so the callback hears nothing.
        Request request = new Request.Builder().url("https://zero.sjeng.org/network-profiles")
                .addHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows 7)").build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) {
                    return;
                }
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String html = body.string();
                        if (!TextUtils.isEmpty(html)) {
                            // Finds the text from "networks: [" up to the first "]" in the page.
                            // The lazy match stops there, so the captured array must contain no
                            // "]". Wrapping group 0 in braces gives an object such as {networks:
                            // [...]}, which org.json reads despite its unquoted key.
                            Pattern pattern = Pattern.compile("networks: \\[(.*?)]", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(html);
                            if (matcher.find()) {
                                JSONObject json = new JSONObject("{" + matcher.group(0) + "}");
                                JSONArray networks = json.optJSONArray("networks");
                                if (networks != null) {
                                    // 解析
                                    ArrayList<LeelaWeight> weights = new ArrayList<>();
                                    int length = networks.length();
                                    for (int i = 0; i < length; i++) {
                                        JSONObject obj = networks.optJSONObject(i);
                                        if (obj != null) {
                                            LeelaWeight weight = new LeelaWeight();
                                            // Names count down from the end: with 3 entries, index
                                            // 0 is named 2 and index 2 is named 0. The blocks text
                                            // puts filters first, so 256 filters and 40 blocks
                                            // give 256x40. The download URL is built from the
                                            // hash.
                                            weight.name = String.valueOf(length - i - 1);
                                            weight.source = "LeelaZ";
                                            weight.blocks = obj.optInt("filters") + "x" + obj.optInt("blocks");
                                            weight.url = "https://zero.sjeng.org/networks/" + obj.optString("hash") + ".gz";
                                            weight.homepage = "https://github.com/gcp/leela-zero";
                                            weights.add(weight);
                                        }
                                    }
                                    CacheManager.getInstance().put("KEY_CACHE_OFFICIAL_WEIGHTS", weights);
                                    callback.onSuccess(weights);
                                    return;
                                }
                            }
                        }
                        body.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached for a null or empty body, no match, no networks array, or any exception
                // while reading or parsing.
                callback.onError();
            }
        });
        return call;
    }

    public List<LeelaWeight> getOfficialWeights() {
        ArrayList<LeelaWeight> cache = (ArrayList<LeelaWeight>) CacheManager.getInstance().get("KEY_CACHE_OFFICIAL_WEIGHTS");
        return cache == null ? new ArrayList<>() : cache;
    }

    public LimitQueue<LeelaHistoryWeight> getHistoryQueue() {
        return historyQueue;
    }
}
