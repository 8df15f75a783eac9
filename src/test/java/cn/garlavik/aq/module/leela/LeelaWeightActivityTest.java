/*
 * Opens the weight screen against the test web server and checks several behaviours. Both
 * fragments' tables must load in the expected order, and a recycled row must drop its previous
 * weight's link. Downloading an official weight and tapping it again must return its path as the
 * activity's result. The helpers measure and lay out the RecyclerViews by hand. They poll with
 * short sleeps plus main-looper idling, because loading and downloading finish off the main
 * thread.
 */
package cn.garlavik.aq.module.leela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.testing.StandInWeb;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LeelaWeightActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInWeb.ensureRunning();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds, each with a 20 ms sleep and 20 ms of looper time. On a timeout it
        // returns quietly, so the asserts after it report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Also runs the lists' delayed redraws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Finds the shown fragment of the given class and returns its table. A missing fragment fails
     * the test with the class name.
     */
    private static RecyclerView table(LeelaWeightActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.table);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    // The rows the list shows, as "name blocks".
    private static List<String> rows(RecyclerView table) {
        // Exact 720 by 2400 specs make the list lay out enough children for every row. Without a
        // layout, getChildCount stays at zero.
        table.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 720, 2400);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            TextView block = row.findViewById(R.id.block);
            // Skips children without a block view, such as the ad header, so positions in the
            // returned list are not child indexes.
            if (block != null) {
                rows.add(((TextView) row.findViewById(R.id.name)).getText() + " " + block.getText());
            }
        }
        return rows;
    }

    private static View row(RecyclerView table, int index) {
        // Lays the list out first. The index counts children, so index 0 is the header and data
        // rows start at 1.
        rows(table);
        return table.getChildAt(index);
    }

    @Test
    public void listsLoadAndAWeightDownloadsAndIsChosen() throws Exception {
        LeelaWeightActivity activity = Robolectric.buildActivity(LeelaWeightActivity.class).setup().visible().get();
        RecyclerView official = table(activity, OfficialWeightFragment.class);
        RecyclerView recommend = table(activity, RecommendWeightFragment.class);
        // Waits for three official rows and two recommended rows.
        await(() -> rows(official).size() == 3 && rows(recommend).size() == 2);

        // The official profiles page, newest first; the cloud table, newest update first.
        assertEquals(List.of("2 16x2", "1 8x2", "0 8x1"), rows(official));
        assertEquals(List.of("Mentor 16x2", "Swift 8x1"), rows(recommend));
        // A listed weight never downloaded has no progress yet
        assertEquals(0, LeelaWeightDownloader.getInstance().getProgress(LeelaWeightHolder.getInstance().getRecommendWeights().get(1)), 0);

        // A recycled row bound to a weight without a homepage loses the link of the one before
        // (row 0 is the ad header)
        TextView author = row(recommend, 1).findViewById(R.id.author);
        // Rebinds the holder showing the first recommended weight to adapter position 2, the
        // second weight, which has no homepage. The author text, underline and click must all
        // reset.
        recommend.getAdapter().bindViewHolder(recommend.getChildViewHolder(row(recommend, 1)), 2);
        assertEquals("AQ", author.getText().toString());
        assertFalse(author.getPaint().isUnderlineText());
        author.performClick();
        // The click starts nothing, because there is no link to follow.
        assertNull(shadowOf(activity).getNextStartedActivity());

        File target = new File(LeelaWeightHolder.getInstance().getOfficialWeights().get(2).getTargetPath());
        // The download writes to a .tmp file beside the .gz target. Once it finishes, only the
        // 781-byte target should be left.
        File tmp = new File(target.getPath().replace(".gz", ".tmp"));
        row(official, 2).findViewById(R.id.state).performClick();
        // The state label reads Use once the file is complete.
        await(() -> target.exists() && ((TextView) row(official, 2).findViewById(R.id.state)).getText().equals("Use"));
        assertTrue(target.exists());
        assertFalse(tmp.exists());
        assertEquals(781, target.length());

        // A second tap on the same row picks the weight: the activity sets RESULT_OK with the path
        // under KEY_WEIGHT_PATH and finishes.
        row(official, 2).findViewById(R.id.state).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(target.getPath(), shadowOf(activity).getResultIntent().getStringExtra("KEY_WEIGHT_PATH"));
        assertTrue(activity.isFinishing());
    }
}
