package cn.garlavik.aq.module.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.R;
import cn.garlavik.aq.module.main.AnalysePresenter;
import cn.garlavik.aq.module.variation.VariationActivity;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.board.markup.Markup;
import cn.garlavik.aq.testing.EngineFiles;

import com.warkiz.widget.IndicatorSeekBar;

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
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The analysis screen as the AI page's analysis dialog opens it, with Leela Zero (its stand-in program).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class AnalyseActivityTest {

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 120 s. Each round moves the looper's clock 100 ms and also sleeps 50 ms
        // of real time, so engine threads outside the looper can make progress.
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Touches the board at an intersection, as the finger would. */
    public static void touch(BoardView board, Intersection target, int action) {
        // Scans every pixel for one that maps to the target, so the board must be laid out first.
        // With a width or height of 0 no pixel is tried and the test fails.
        for (int x = 0; x < board.getWidth(); x++) {
            for (int y = 0; y < board.getHeight(); y++) {
                if (target.equals(board.findIntersection(x, y))) {
                    long now = SystemClock.uptimeMillis();
                    // Down time and event time are the same instant. The event carries the pixel
                    // found, not the intersection's centre.
                    board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
                    return;
                }
            }
        }
        fail("no pixel for " + target.x + "," + target.y);
    }

    /** Waits for the threads that the owner's code started (its anonymous Thread classes) to end. */
    public static void joinThreadsOf(Class<?> owner) throws InterruptedException {
        // Works on a snapshot of the live threads. Both anonymous and named nested classes match
        // the "Owner$" prefix.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(owner.getName() + "$")) {
                // Each join waits at most 60 s and does not fail when that runs out; the caller's
                // assertions show whether the work ended.
                thread.join(60_000);
            }
        }
    }

    /**
     * Counts adapter items, not laid-out views. The tests treat item 0 as a row that stays when
     * the list is cleared, so candidates start at 1.
     */
    static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /**
     * Starts the analysis screen from the AI page's analysis dialog, with Leela and the default weight, on an empty
     * board or on a record picked with the dialog's load button.
     */
    private static Intent openFromTheDialog(File record) {
        Context context = RuntimeEnvironment.getApplication();
        // the AI page puts the default weight in place
        EngineFiles.installLeelaWeight();
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.setContentView(R.layout.fragment_ai);
        new AnalysePresenter(host, null);
        host.findViewById(R.id.analyse_mode).performClick();
        // Lets the click's dialog show, so getLatestDialog returns it and not an older one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (record == null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The load button first starts the file picker. Taking that intent here leaves the
            // analysis screen as the next started activity.
            Intent chooser = shadowOf(host).getNextStartedActivity();
            shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(record)));
        }
        // The dialog's start intent is only recorded here; the caller builds the screen from it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AnalyseActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The dialog starts the screen with Leela; once the engine is up, Analyse fills the candidate list (coordinate,
     * policy, value, playouts) and the log; a candidate opens its variation; after coming back, a stone placed by the
     * user clears the list and goes to the board and the engine, whose new candidates leave that point out.
     */
    @Test
    public void dialogOpensTheScreenAndLeelaAnalysesThePlacedStones() throws Exception {
        Intent intent = openFromTheDialog(null);
        ActivityController<AnalyseActivity> controller = Robolectric.buildActivity(AnalyseActivity.class, intent);
        AnalyseActivity screen = controller.setup().visible().get();
        try {
            Button pause = screen.findViewById(R.id.pause);
            String analyse = screen.getString(R.string.analyse);
            // The pause button reads "analyse" once the engine is up. The click starts analysis
            // and the text becomes "pause".
            waitFor("the engine", () -> analyse.contentEquals(pause.getText()));
            pause.performClick();
            assertEquals(screen.getString(R.string.pause), pause.getText().toString());

            RecyclerView table = screen.findViewById(R.id.table);
            RecyclerView log = screen.findViewById(R.id.list);
            waitFor("candidates", () -> rows(table) > 1);
            assertTrue(rows(log) > 0);
            // rows() counts data, but getChildAt needs the views laid out, so this waits
            // separately.
            waitFor("rows", () -> table.getChildCount() > 1);
            View row = table.getChildAt(1);
            String first = ((TextView) row.findViewById(R.id.position)).getText().toString();
            // A column letter A–T followed by a row number.
            assertTrue(first, first.matches("[A-T][0-9]+"));
            assertTrue(((TextView) row.findViewById(R.id.policy)).getText().toString().endsWith("%"));
            String playouts = ((TextView) row.findViewById(R.id.playout)).getText().toString();
            // A non-zero leading digit with an optional "k" suffix, so zero playouts fail.
            assertTrue(playouts, playouts.matches("[1-9][0-9.]*k?"));

            // a candidate opens its line on the variation screen
            row.performClick();
            Intent variation = shadowOf(screen).getNextStartedActivity();
            assertEquals(VariationActivity.class.getName(), variation.getComponent().getClassName());
            // Pausing and resuming the screen stands for leaving to the variation screen and
            // coming back.
            controller.pause().resume();
            // paused, the engine parses no new candidates: the stone's board change clears the list
            pause.performClick();

            // move way 0: a touch highlights the point, a second touch on it plays there
            BoardView board = screen.findViewById(R.id.board);
            // x = 3 is column D; y = 15 counted from the top of 19 lines is row 19 − 15 = 4, hence
            // D4.
            Intersection d4 = new Intersection(3, 15);
            touch(board, d4, MotionEvent.ACTION_DOWN);
            touch(board, d4, MotionEvent.ACTION_UP);
            // Touch mode 0: down and up highlight the point, the next down on it plays there and
            // clears the highlight.
            touch(board, d4, MotionEvent.ACTION_DOWN);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, board.getHighlightIntersection());
            // Only the row that stays after clearing is left, because the paused engine adds no
            // candidates.
            assertEquals(1, rows(table));
            // Resumes the analysis so the engine answers the new position.
            pause.performClick();
            // Move number 2 means the placed stone is on the board.
            waitFor("the title", () -> screen.getSupportActionBar().getTitle().toString().startsWith(
                    screen.getString(R.string.move_number, 2)));
            // the list is cleared with the board change and filled again for white, without the taken point
            waitFor("white's candidates", () -> {
                if (table.getChildCount() < 2) {
                    return false;
                }
                for (int i = 1; i < table.getChildCount(); i++) {
                    if ("D4".contentEquals(((TextView) table.getChildAt(i).findViewById(R.id.position)).getText())) {
                        return false;
                    }
                }
                return true;
            });

            // the moyo overlay counts the areas in the subtitle; prev takes the stone back
            screen.findViewById(R.id.moyo).performClick();
            waitFor("the moyo", () -> screen.getSupportActionBar().getSubtitle().toString().startsWith(
                    screen.getString(R.string.moyo)));
            screen.findViewById(R.id.prev).performClick();
            waitFor("the undo", () -> screen.getSupportActionBar().getTitle().toString().startsWith(
                    screen.getString(R.string.move_number, 1)));
            // After the undo the subtitle starts with the capture label again rather than the
            // moyo.
            assertEquals(screen.getString(R.string.capture), screen.getSupportActionBar().getSubtitle().toString().split(" ")[0]);
        } finally {
            // Finishing before taking the lifecycle down stops the engine's program before the
            // next test.
            screen.finish();
            controller.pause().stop().destroy();
        }
    }

    /**
     * A picked record opens with the circle of its last move; going back on the slider replays on a worker thread,
     * which leaves the circle to the UI thread.
     */
    @Test
    public void theSliderTakesTheRecordsMarksAwayOnTheUiThread() throws Exception {
        File record = new File(RuntimeEnvironment.getApplication().getFilesDir(), "marked.sgf");
        try (FileWriter w = new FileWriter(record)) {
            // Two moves; the circle marks white's last move at dp.
            w.write("(;GM[1]FF[4]SZ[19]KM[7.5];B[pd];W[dp]CR[dp])");
        }
        ActivityController<AnalyseActivity> controller = Robolectric.buildActivity(AnalyseActivity.class,
                openFromTheDialog(record));
        AnalyseActivity screen = controller.setup().visible().get();
        try {
            IndicatorSeekBar slider = screen.findViewById(R.id.progress);
            // Progress 2 means both moves are replayed. Exactly one circled intersection is the
            // record's own mark.
            waitFor("the record", () -> slider.getProgress() == 2 && Markup.CIRCLE.getIntersections().size() == 1);
            slider.setProgress(1);
            // setProgress does not call the stop-tracking callback, so it is called directly, as a
            // finger lift would.
            shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
            // With the worker done, the circle is still there: the worker itself must not remove
            // it.
            joinThreadsOf(ToolbarSegment.class);
            assertEquals(1, Markup.CIRCLE.getIntersections().size());
            // Only idling the UI thread's looper lets the circle go.
            waitFor("the circle to go", () -> Markup.CIRCLE.getIntersections().isEmpty());
        } finally {
            screen.finish();
            controller.pause().stop().destroy();
        }
    }

    /** An engine program that cannot be started is reported in a dialog. */
    @Test
    public void anEngineThatCannotStartIsReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // recorded as copied, but gone
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("leelaz_version", 190404).commit();
        new File(context.getDir("engines", Context.MODE_PRIVATE), "LeelaZ").delete();
        Intent intent = openFromTheDialog(null);
        ActivityController<AnalyseActivity> controller = Robolectric.buildActivity(AnalyseActivity.class, intent);
        AnalyseActivity screen = controller.setup().visible().get();
        try {
            String message = screen.getString(R.string.analyser_connect_fail);
            waitFor("the dialog", () -> {
                TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                return shown != null && message.contentEquals(shown.getText());
            });
        } finally {
            screen.finish();
            controller.pause().stop().destroy();
        }
    }
}
