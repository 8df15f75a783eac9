package cn.garlavik.aq.common.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.garlavik.aq.common.crawler.gokifu.GokifuCrawler;
import cn.garlavik.aq.common.crawler.qq.QqCrawler;
import cn.garlavik.aq.common.crawler.sina.SinaCrawler;
import cn.garlavik.aq.common.crawler.yike.LiveSGF;
import cn.garlavik.aq.common.crawler.yike.LiveSGFDetailBranches;
import cn.garlavik.aq.common.crawler.yike.YikeCrawler;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.testing.StandInWeb;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The four sites' list pages, search pages and game pages, read from the stand-in web server.
 */
@RunWith(RobolectricTestRunner.class)
public class CrawlerTest {

    @BeforeClass
    public static void server() throws Exception {
        // All three tests read from this server, so it has to be up before the first one runs.
        StandInWeb.ensureRunning();
    }

    /**
     * Blocks until the crawl calls back and returns the games it reported; a failure also releases
     * the latch but leaves the list empty, so the callers' size checks catch it instead of the
     * test hanging.
     */
    private static ArrayList<SGF> crawl(SgfSource source, int page, String key) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ArrayList<SGF> result = new ArrayList<>();
        new SgfCrawler(source).crawl(page, key, new SgfCallback() {
            @Override
            public void onSuccess(ArrayList<SGF> sgfList) {
                // This runs on the callback's thread; the countDown after it and the await in the
                // caller make the added games visible to the caller.
                result.addAll(sgfList);
                done.countDown();
            }

            @Override
            public void onFailure() {
                done.countDown();
            }
        });
        // A callback that never arrives fails the test after 20 seconds instead of blocking
        // forever.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result;
    }

    /**
     * Returns the content in slot 0 and the crawler's extra object in slot 1; on failure both stay
     * null, which the missing-page check at the end relies on.
     */
    private static Object[] fetch(SgfSource source, String url) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Object[] result = new Object[2];
        new SgfCrawler(source).newContentCrawler().fetch(url, new ContentCallback() {
            @Override
            public void onSuccess(String content, Object extra) {
                result[0] = content;
                result[1] = extra;
                done.countDown();
            }

            @Override
            public void onFailure() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return result;
    }

    private static void assertGame(SGF sgf, String black, String white, String date, String result, String url) {
        assertEquals(black, sgf.mBlackPlayer);
        assertEquals(white, sgf.mWhitePlayer);
        assertEquals(date, sgf.mDate);
        assertEquals(result, sgf.mResult);
        assertEquals(url, sgf.mUrl);
    }

    @Test
    public void listPagesBecomeGames() throws Exception {
        ArrayList<SGF> gokifu = crawl(new GokifuCrawler(), 0, "");
        assertEquals(3, gokifu.size());
        assertGame(gokifu.get(1), "Iyama Yuta", "Park Junghwan", "2026-12-09", "W+2.5", "http://gokifu.com/f/g2.sgf");
        // Page 1 is a second list page: GokifuCrawler finds three games there, and QqCrawler and
        // SinaCrawler find two each below.
        assertEquals(3, crawl(new GokifuCrawler(), 1, "").size());

        // The stated colour decides who is black
        ArrayList<SGF> qq = crawl(new QqCrawler(), 0, "");
        assertEquals(3, qq.size());
        assertGame(qq.get(1), "芈昱廷", "朴廷桓", "2026-12-09", "白3.5目胜",
                "http://weiqi.qq.com/qipu/newlist/id/1002.html");
        assertEquals("农心杯", qq.get(1).mGameName);
        assertEquals(2, crawl(new QqCrawler(), 1, "").size());

        // GBK page; every third link is the game's
        ArrayList<SGF> sina = crawl(new SinaCrawler(), 0, "");
        assertEquals(3, sina.size());
        assertGame(sina.get(2), "芈昱廷", "党毅飞", "2026-12-08", "黑3.5目胜",
                "http://duiyi.sina.com.cn/cgibo/202612/s3.sgf");
        assertEquals("围甲联赛", sina.get(2).mGameName);
        assertEquals(2, crawl(new SinaCrawler(), 1, "").size());

        // The live status shows in place of a result
        ArrayList<SGF> yike = crawl(new YikeCrawler(), 0, "");
        assertEquals(3, yike.size());
        assertGame(yike.get(0), "申真谞", "柯洁", "2026-12-12", "On live", "http://api.yikeweiqi.com/golive/detail/101/1");
        assertEquals("黑中盘胜", yike.get(1).mResult);
        assertEquals("Coming soon", yike.get(2).mResult);
        // For YikeCrawler the extra object is a LiveSGF carrying player picture URLs, so it is
        // cast before the black one is read.
        assertEquals("http://api.yikeweiqi.com/face/black.png", ((LiveSGF) yike.get(0).mExtra).getBlackFace());
        // A Result without a list is an empty page
        assertEquals(0, new YikeCrawler().parseSgfs("{\"Status\": 0, \"Result\": {\"since\": 0}}").size());
    }

    @Test
    public void searchKeywordReachesTheSearchPage() throws Exception {
        // Only the search URL of each site has these games alone
        ArrayList<SGF> gokifu = crawl(new GokifuCrawler(), 0, "Sedol");
        assertEquals(1, gokifu.size());
        assertEquals("Lee Sedol", gokifu.get(0).mBlackPlayer);
        ArrayList<SGF> qq = crawl(new QqCrawler(), 0, "LG");
        assertEquals(1, qq.size());
        assertEquals("LG杯决赛", qq.get(0).mGameName);
        ArrayList<SGF> sina = crawl(new SinaCrawler(), 0, "Gu");
        assertEquals(1, sina.size());
        assertEquals("古力", sina.get(0).mBlackPlayer);
        // Spaces, "&" and "/" stay inside the keyword
        assertEquals("http://gokifu.com/en/index.php?p=1&q=Lee%20Sedol%26Gu", new GokifuCrawler().buildUrl(0, "Lee Sedol&Gu"));
        // The slash becomes %2F so it adds no path segment, and the non-ASCII text is
        // percent-encoded byte by byte.
        assertEquals("http://weiqi.qq.com/qipu/search/title/LG%2F%E5%86%B3%E8%B5%9B/p/1.html",
                new QqCrawler().buildUrl(0, "LG/决赛"));
    }

    @Test
    public void gamePagesBecomeRecords() throws Exception {
        // The record is cut out of the game page
        Object[] qq = fetch(new QqCrawler(), "http://weiqi.qq.com/qipu/newlist/id/1002.html");
        // The fetched content is bare SGF text that SgfParser has to read; the count of 26 moves
        // checks that the move list came through, not only the header.
        SGF sgf = SgfParser.parse(new ByteArrayInputStream(((String) qq[0]).getBytes()));
        assertEquals("芈昱廷", sgf.mBlackPlayer);
        assertEquals(26, sgf.mMoves.size());

        Object[] sina = fetch(new SinaCrawler(), "http://duiyi.sina.com.cn/cgibo/202612/s1.sgf");
        assertEquals("古力", SgfParser.parse(new ByteArrayInputStream(((String) sina[0]).getBytes())).mBlackPlayer);

        // The live record comes with its commentary branches
        Object[] yike = fetch(new YikeCrawler(), "http://api.yikeweiqi.com/golive/detail/101/1");
        assertEquals(20, SgfParser.parse(new ByteArrayInputStream(((String) yike[0]).getBytes())).mMoves.size());
        // For YikeCrawler, fetch returns the branches as the extra object; the key "20" holds two
        // of them.
        LiveSGFDetailBranches branches = (LiveSGFDetailBranches) yike[1];
        assertEquals(2, branches.get("20").size());

        // A missing page fails
        assertNull(fetch(new GokifuCrawler(), "http://gokifu.com/f/none.sgf")[0]);
    }
}
