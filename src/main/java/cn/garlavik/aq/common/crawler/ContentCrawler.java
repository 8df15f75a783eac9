package cn.garlavik.aq.common.crawler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a page and hands what its parser cuts out of it to the callback. Reusable: each fetch
 * is a new request, and cancel only drops the requests still running.
 */
public class ContentCrawler {

    /**
     * One client for all crawlers, so they share its connection pool; connecting and each read may
     * take up to 20 seconds.
     */
    static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private final ContentParser mParser;

    /**
     * Calls started and not yet finished or cancelled. OkHttp calls back on its own threads, so
     * every use locks the list.
     */
    private final List<Call> mCalls = new ArrayList<>();

    public ContentCrawler(ContentParser parser) {
        mParser = parser;
    }

    public void fetch(String url, ContentCallback callback) {
        Call call;
        try {
            call = sClient.newCall(new Request.Builder().url(url).build());
        } catch (IllegalArgumentException e) {
            callback.onFailure();
            return;
        }
        // The call is listed before it is enqueued, so finish always finds it and cancel can reach
        // it before any callback.
        synchronized (mCalls) {
            mCalls.add(call);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (finish(call)) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String content = null;
                Object extra = null;
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        // The parser keeps the extra of its last parse, so parse and read it as one step
                        synchronized (mParser) {
                            content = mParser.parse(new String(body.bytes(), mParser.getCharset()));
                            extra = mParser.getExtra();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A decode or parse error counts as a failure, like an empty result.
                    content = null;
                }
                // Only a call still listed and not cancelled reports, so nothing reaches the
                // callback after cancel.
                if (finish(call)) {
                    if (content != null) {
                        callback.onSuccess(content, extra);
                    } else {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    public void cancel() {
        synchronized (mCalls) {
            for (Call call : mCalls) {
                call.cancel();
            }
            // With the list emptied, finish returns false for callbacks of these calls that still
            // arrive.
            mCalls.clear();
        }
    }

    /**
     * Forgets a finished call; false when it was cancelled, so its callback is dropped.
     */
    private boolean finish(Call call) {
        synchronized (mCalls) {
            return mCalls.remove(call) && !call.isCanceled();
        }
    }
}
