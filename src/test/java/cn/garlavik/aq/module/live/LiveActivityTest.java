package cn.garlavik.aq.module.live;

import static cn.garlavik.aq.module.analyse.AnalyseActivityTest.joinThreadsOf;
import static cn.garlavik.aq.module.main.OnlineSgfFragmentTest.await;
import static cn.garlavik.aq.module.main.OnlineSgfFragmentTest.click;
import static cn.garlavik.aq.module.main.OnlineSgfFragmentTest.games;
import static cn.garlavik.aq.module.main.OnlineSgfFragmentTest.host;
import static cn.garlavik.aq.module.main.OnlineSgfFragmentTest.shows;
import static cn.garlavik.aq.module.main.OnlineSgfFragmentTest.startWithAQ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.crawler.ContentCallback;
import cn.garlavik.aq.common.crawler.ContentCrawler;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.module.main.LiveFragment;
import cn.garlavik.aq.testing.StandInWeb;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.board.markup.Markup;

import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Live page's list, and a game on live followed on the live board, from the stand-in web server.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInWeb.ensureRunning();
    }

    @Test
    public void aGameOnLiveIsFollowedAndAnalysed() throws Exception {
        BaseActivity activity = host(new LiveFragment());
        await(() -> shows(activity) && games(activity).size() == 3);
        assertEquals("On live", games(activity).getItem(0).mResult);

        click(activity, 0);
        // The list changes while the game downloads: the game keeps the result it was listed with
        games(activity).setItems(new ArrayList<>(games(activity).getItems().subList(1, 3)));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Intent live = startWithAQ(activity);
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());

        // Opened two moves ago: the site has two more now
        SGF sgf = (SGF) live.getSerializableExtra("KEY_SGF");
        // The site's record of the game has 20 moves. Dropping the last two makes the board open
        // at 18, so the next poll has two new moves to add.
        assertEquals(20, sgf.mMoves.size());
        sgf.mMoves.subList(18, 20).clear();
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, live).setup().visible();
        LiveActivity board = controller.get();
        IndicatorSeekBar progress = board.findViewById(R.id.progress);
        // The seek bar is disabled until the board has replayed the record, so the test waits for
        // both conditions.
        await(() -> progress.isEnabled() && progress.getProgress() == 18);

        // The next poll brings the two moves and the commentary branches of the last one
        LiveSgfPoller.getInstance().startTimer();
        await(() -> progress.getProgress() == 20);
        // The commentary branches do not lengthen the seek bar: its maximum stays at the main
        // line's 20 moves.
        assertEquals(20, progress.getMax());
        String comment = ((TextView) board.findViewById(R.id.text)).getText().toString();
        assertTrue(comment, comment.startsWith("参考图2\n参考图3\n"));

        // The engine analyses the position it follows
        board.findViewById(R.id.pause).performClick();
        RecyclerView candidates = board.findViewById(R.id.table);
        await(() -> candidates.getAdapter().getItemCount() > 1);

        // The last move's circle goes when the seek bar goes back; the replay's worker leaves it to the UI thread
        assertEquals(1, Markup.CIRCLE.getIntersections().size());
        progress.setProgress(19);
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        joinThreadsOf(LiveBoardPresenter.class);
        // The worker has finished here, but the circle is still drawn, because its removal waits
        // on the main looper. Only await idles that looper.
        assertEquals(1, Markup.CIRCLE.getIntersections().size());
        await(() -> Markup.CIRCLE.getIntersections().isEmpty());

        controller.pause().stop().destroy();
    }

    /** A crawler added while the poller's timer goes through the others leaves the polling going. */
    @Test
    public void aCrawlerAddedDuringAPollKeepsThePolling() throws Exception {
        LiveSgfPoller poller = LiveSgfPoller.getInstance();
        // first means a fetch has begun. added holds every fetch until the third crawler is in.
        // both counts two fetches, so it only reaches zero if the pass goes on after the add.
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch added = new CountDownLatch(1);
        CountDownLatch both = new CountDownLatch(2);
        ContentCrawler crawler = new ContentCrawler(null) {
            @Override
            public void fetch(String url, ContentCallback callback) {
                first.countDown();
                both.countDown();
                try {
                    // Every fetch blocks here, so the timer is still in the middle of its pass
                    // when the third crawler is added.
                    added.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        String[] urls = {"http://live.example/1", "http://live.example/2", "http://live.example/3"};
        poller.addCrawler(urls[0], crawler);
        poller.addCrawler(urls[1], crawler);
        poller.addListener(urls[0], sgf -> { });
        try {
            first.await();
            // another live game opened meanwhile
            poller.addCrawler(urls[2], crawler);
            added.countDown();
            // If only the first fetch happens within ten seconds, adding a crawler stopped the
            // pass.
            assertTrue(both.await(10, TimeUnit.SECONDS));
        } finally {
            // The poller is a single shared instance, so each crawler and the listener are removed
            // even when an assertion fails.
            for (String url : urls) {
                poller.removeCrawler(url);
            }
            poller.removeListener(urls[0]);
        }
    }
}
