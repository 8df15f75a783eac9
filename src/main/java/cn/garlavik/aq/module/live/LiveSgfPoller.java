/*
 * Polls web content every 20 seconds and turns each fetched page into an SGF record for whoever
 * listens to that URL. Crawlers and listeners sit in two maps keyed by the same URL string. On
 * each tick every registered crawler fetches its own URL, and a successful result is parsed,
 * tagged with the URL and the crawler's extra object, and passed to the listener for that URL if
 * one exists. Adding a listener restarts the timer, and removing the last listener stops it.
 */
package cn.garlavik.aq.module.live;

import cn.garlavik.aq.common.crawler.ContentCallback;
import cn.garlavik.aq.common.crawler.ContentCrawler;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.lib.sgf.SGFException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class LiveSgfPoller {

    /**
     * Single shared instance, created when the class loads; the private constructor keeps it the
     * only one.
     */
    private static final LiveSgfPoller instance = new LiveSgfPoller();

    /**
     * Replaced on every startTimer call; stopTimer cancels only the timer held here.
     */
    private Timer mTimer;

    /**
     * Concurrent maps, since they are read on the timer thread and in fetch callbacks while add and
     * remove calls may come from other threads.
     */
    private Map<String, ContentCrawler> crawlerMap = new ConcurrentHashMap<>();
    private Map<String, SgfCallback> listenerMap = new ConcurrentHashMap<>();

    private LiveSgfPoller() {

    }

    public static LiveSgfPoller getInstance() {
        return instance;
    }

    public void removeCrawler(String url) {
        crawlerMap.remove(url);
    }

    public void addCrawler(String url, ContentCrawler crawler) {
        crawlerMap.put(url, crawler);
    }

    public void addListener(String url, SgfCallback callback) {
        // A second listener for the same URL replaces the first. Each call restarts polling, so a
        // fetch runs at once.
        listenerMap.put(url, callback);
        if (!listenerMap.isEmpty()) {
            startTimer();
        }
    }

    public void startTimer() {
        // Cancels any running timer first so that only one timer polls the crawlers.
        stopTimer();

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Every crawler is fetched on each tick, whether or not a listener exists for its
                // URL.
                for (Map.Entry<String, ContentCrawler> entry : crawlerMap.entrySet()) {
                    String url = entry.getKey();
                    entry.getValue().fetch(url, new ContentCallback() {
                        @Override
                        public void onFailure() {

                        }

                        @Override
                        public void onSuccess(String content, Object extra) {
                            try {
                                SGF sgf = SgfParser.parse(new ByteArrayInputStream(content.getBytes()));
                                sgf.mUrl = url;
                                sgf.mExtra = (Serializable) extra;

                                // The listener is looked up when the response arrives, so a
                                // listener removed during the fetch gets nothing and the parsed
                                // result is dropped.
                                SgfCallback callback = listenerMap.get(url);
                                if (callback != null) {
                                    callback.onSgfLoaded(sgf);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (SGFException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }, 0, 20000);
    }

    public void removeListener(String url) {
        listenerMap.remove(url);
        // Crawlers stay registered after the timer stops and are polled again once a listener is
        // added.
        if (listenerMap.isEmpty()) {
            stopTimer();
        }
    }

    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
    }

}
