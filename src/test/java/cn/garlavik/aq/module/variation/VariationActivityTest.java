/*
 * Robolectric test of VariationActivity's launch. VariationActivity.start is called from a bare
 * host activity with a position before and after a candidate line, and the intent it fires is then
 * built into a live screen. The test checks the title, the seek bar starting at the line's end,
 * one step back with prev, and that sharing draws the board only on the test's thread.
 */
package cn.garlavik.aq.module.variation;

import static cn.garlavik.aq.module.analyse.AnalyseActivityTest.joinThreadsOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import cn.garlavik.aq.R;
import cn.garlavik.aq.core.engine.AnalyseMove;
import cn.garlavik.aq.core.engine.leela.LeelaAnalyseMove;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.module.common.GameToolsTest;
import cn.garlavik.aq.module.live.LiveVariationActivity;
import cn.garlavik.lib.base.BaseActivity;
import com.warkiz.widget.IndicatorSeekBar;

@RunWith(RobolectricTestRunner.class)
public class VariationActivityTest {

    /**
     * A candidate's line opens on its own screen, titled with the candidate, at the line's end; prev steps back
     * through it.
     */
    @Test
    public void candidateOpensItsLine() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FeatureBoard before = new FeatureBoard(7.5f);
        // One black stone at (3, 3), stored at index x + y * 19, makes up the position before the
        // line.
        before.playMoveInternal(3 + 3 * 19, FeatureBoard.BLACK, new HashSet<>(), true);
        // The line is played on a clone so before keeps its single move, while after ends up with
        // four.
        FeatureBoard after = before.clone();
        byte[] colors = {FeatureBoard.WHITE, FeatureBoard.BLACK, FeatureBoard.WHITE};
        int[] points = {15 + 15 * 19, 15 + 3 * 19, 3 + 15 * 19};
        for (int i = 0; i < points.length; i++) {
            after.playMoveInternal(points[i], colors[i], new HashSet<>(), false);
        }
        after.updateFeature();
        AnalyseMove move = new LeelaAnalyseMove();
        move.mCoordinate = "Q16";

        // start launches through the host, and Robolectric records the intent instead of showing a
        // screen, so the next lines build the activity from that intent.
        VariationActivity.start(host, move, before, after);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VariationActivity.class.getName(), intent.getComponent().getClassName());
        VariationActivity shown = Robolectric.buildActivity(VariationActivity.class, intent).setup().get();
        assertEquals("Q16", shown.getSupportActionBar().getTitle());
        IndicatorSeekBar progress = shown.findViewById(R.id.progress);
        // 4 is the move count of after: one move from before plus the three added, so the bar
        // opens at the last move of the line.
        assertEquals(4, progress.getProgress());
        shown.findViewById(R.id.prev).performClick();
        assertEquals(3, progress.getProgress());

        // share draws the board for its image on the UI thread only
        Set<Thread> drawing = GameToolsTest.drawingThreads(shown.findViewById(R.id.board));
        // The share item is fed straight to onOptionsItemSelected, so no menu has to be inflated.
        shown.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        joinThreadsOf(LiveVariationActivity.class);
        // drawingThreads records each thread that draws the board view, and the set must hold the
        // test's own thread and nothing else.
        assertEquals(Collections.singleton(Thread.currentThread()), drawing);
    }
}
