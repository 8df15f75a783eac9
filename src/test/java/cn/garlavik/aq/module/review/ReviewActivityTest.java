package cn.garlavik.aq.module.review;

import static cn.garlavik.aq.module.analyse.AnalyseActivityTest.touch;
import static cn.garlavik.aq.module.analyse.AnalyseActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.module.main.ReviewModeController;
import cn.garlavik.aq.util.SettingsUtils;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.adapter.ModelAdapter;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.aq.testing.EngineFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

/**
 * The review screen as the AI page's review dialog starts it for a game record, with Leela Zero and with AQ.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ReviewActivityTest {

    /** Starts the review of a short record from the review dialog with the engine at that index of its list. */
    private static ActivityController<ReviewActivity> openReview(int engine) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The weight is installed for every engine index. AQ's networks are added by its own test.
        EngineFiles.installLeelaWeight();
        File sgf = new File(context.getFilesDir(), "review.sgf");
        // Three moves follow the root. Every node but W[dp] carries a comment, which the steps
        // back below rely on.
        try (FileWriter w = new FileWriter(sgf)) {
            w.write("(;GM[1]FF[4]SZ[19]KM[7.5]PB[Black]PW[White]C[A short game];B[pd]C[Star point];W[dp]"
                    + ";B[pp]C[Third corner])");
        }
        // The review dialog preselects the engine from this setting, so accepting it at once picks
        // that engine.
        SettingsUtils.putInt("KEY_REVIEW_ENGINE", engine);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // ReviewModeController works on the AI page's views, so the host shows that layout before
        // the controller is made.
        host.setContentView(R.layout.fragment_ai);
        ReviewModeController review = new ReviewModeController(host, null);
        review.setSgf(SgfParser.parse(sgf));
        review.setSgfPath(sgf.getAbsolutePath());
        host.findViewById(R.id.review_mode).performClick();
        // The click shows the dialog through the main looper, and idling makes it the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), intent.getComponent().getClassName());
        // Returned unstarted so each test drives the lifecycle itself.
        return Robolectric.buildActivity(ReviewActivity.class, intent);
    }

    private static void close(ActivityController<ReviewActivity> controller) {
        // finish() comes first, so onDestroy sees isFinishing() true, as when the user leaves the
        // screen.
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    /**
     * The record's moves are on the board (the engine loaded the file), the comment tab shows the comment of the
     * move on the board, stepping back shows the earlier move's, a move tried there is played, and the engine
     * analyses the position.
     */
    @Test
    public void leelaReviewShowsTheMovesTheirCommentsAndTheAnalysis() throws Exception {
        ActivityController<ReviewActivity> controller = openReview(0);
        ReviewActivity screen = controller.setup().visible().get();
        try {
            Button pause = screen.findViewById(R.id.pause);
            String analyse = screen.getString(R.string.analyse);
            // Waits until the engine is up, when the pause button offers to analyse.
            waitFor("the engine", () -> analyse.contentEquals(pause.getText()));
            TextView comment = screen.findViewById(R.id.text);
            waitFor("the last move", () -> screen.getSupportActionBar().getTitle().toString().startsWith(
                    screen.getString(R.string.move_number, 4)));
            waitFor("its comment", () -> "Third corner".contentEquals(comment.getText()));

            screen.findViewById(R.id.prev).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // W[dp] has no comment, so the tab is cleared rather than left with the later move's
            // text.
            assertEquals("", comment.getText().toString());
            screen.findViewById(R.id.prev).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Star point", comment.getText().toString());

            // white tries another move there: a second touch on the point plays it
            BoardView board = screen.findViewById(R.id.board);
            // Column 2 is C and row 16 from the top is 19 − 16 = 3, so this is C3.
            Intersection c3 = new Intersection(2, 16);
            touch(board, c3, MotionEvent.ACTION_DOWN);
            touch(board, c3, MotionEvent.ACTION_UP);
            touch(board, c3, MotionEvent.ACTION_DOWN);
            waitFor("the tried move", () -> screen.getSupportActionBar().getTitle().toString().startsWith(
                    screen.getString(R.string.move_number, 3)));

            // Starts the search on the position with the tried move.
            pause.performClick();
            RecyclerView table = screen.findViewById(R.id.table);
            // black to move after the two stones: the taken points are no candidates
            waitFor("candidates", () -> table.getChildCount() > 1);
            // Row 0 is not a candidate, hence the start at 1 and the wait for more than one row.
            for (int i = 1; i < table.getChildCount(); i++) {
                String point = ((TextView) table.getChildAt(i).findViewById(R.id.position)).getText().toString();
                assertTrue(point, point.matches("[A-T][0-9]+") && !point.matches("Q16|C3"));
            }
        } finally {
            close(controller);
        }
    }

    /** AQ loads no file: the record's moves are played to it when it opens, and it analyses the last position. */
    @Test
    public void aqGetsTheRecordsMovesAndAnalysesTheLastPosition() throws Exception {
        // AQ needs its networks on disk before the review opens.
        EngineFiles.installAqNetworks();
        ActivityController<ReviewActivity> controller = openReview(1);
        ReviewActivity screen = controller.setup().visible().get();
        try {
            Button pause = screen.findViewById(R.id.pause);
            String analyse = screen.getString(R.string.analyse);
            waitFor("the engine", () -> analyse.contentEquals(pause.getText()));
            waitFor("the last move", () -> screen.getSupportActionBar().getTitle().toString().startsWith(
                    screen.getString(R.string.move_number, 4)));
            // the log is the third tab, after the comment and the candidates
            ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(2, false);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView log = screen.findViewById(R.id.list);
            waitFor("the moves in the log", () -> {
                for (Object line : ((ModelAdapter<?, ?>) log.getAdapter()).getItems()) {
                    // B[pp] is Q4: column p gives Q, and row p is 15 from the top, 19 − 15 = 4.
                    if ("play black Q4".equals(((Pair<?, ?>) line).first)) {
                        return true;
                    }
                }
                return false;
            });

            pause.performClick();
            RecyclerView table = screen.findViewById(R.id.table);
            waitFor("candidates", () -> table.getChildCount() > 1);
            for (int i = 1; i < table.getChildCount(); i++) {
                String point = ((TextView) table.getChildAt(i).findViewById(R.id.position)).getText().toString();
                // All three record stones are taken here: Q16, D4 (W[dp]) and Q4.
                assertTrue(point, point.matches("[A-T][0-9]+") && !point.matches("Q16|D4|Q4"));
            }
        } finally {
            close(controller);
        }
    }
}
