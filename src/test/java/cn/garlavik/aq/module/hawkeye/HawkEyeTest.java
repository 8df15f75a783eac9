/*
 * Drives the hawk-eye queue end to end under Robolectric. A five-move 19x19 game is queued on the
 * list screen and an engine is picked in the row's dialog. The test then idles the main looper
 * while the engine works and checks each move's candidates, best move and coincidence, the cached
 * queue and the result screen. Other tests cover queuing from the hawk-eye button and from a
 * picked file, deletion, reloading the queue from the disk cache, replaying a finished task and
 * the coincidence chart's labels. The task manager is a shared singleton, so each test starts from
 * an emptied queue.
 */
package cn.garlavik.aq.module.hawkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.core.engine.Analyser;
import cn.garlavik.aq.module.main.HawkEyeButtonHelper;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.gtp.GtpCoordinates;
import cn.garlavik.aq.testing.EngineFiles;

import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * The hawk-eye queue: a game queued on the list screen is checked move after move by the engine
 * chosen in its dialog, and the finished task opens the result screen with its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class HawkEyeTest {

    /**
     * Five moves with no pass, so getMovesWithoutPass has five entries. The result title, the
     * replay count and the restored progress below all rely on that count, and the name after GN
     * is what the titles and the restore test read back.
     */
    private static final String GAME = "(;GM[1]FF[4]SZ[19]KM[7.5]GN[hawk-eye test];B[pd];W[dp];B[pp];W[dd];B[fq])";

    @Before
    public void clearQueue() {
        // Iterates a copy because removeTask changes the manager's own list. Without this, tasks
        // from an earlier test stay queued and the size checks fail.
        for (HawkEyeTask task : new ArrayList<>(HawkEyeTaskManager.getInstance().getTasks())) {
            HawkEyeTaskManager.getInstance().removeTask(task);
        }
    }

    private static SGF game() throws Exception {
        // Parses a fresh SGF on each call, so tests never share move objects or their heat maps.
        return SgfParser.parse(new ByteArrayInputStream(GAME.getBytes("UTF-8")));
    }

    private static Button stateButton(HawkEyeListActivity list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // A zero spec is UNSPECIFIED, and the layout after it gives the list a size. Without both,
        // no view holders exist and findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        // row 0 is the ad header
        return recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.state);
    }

    /** Queues the game, starts the engine at the dialog's position and waits for the end. */
    private HawkEyeTask checkGame(int enginePosition, boolean pauseOnce) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HawkEyeListActivity.class);
        intent.putExtra("KEY_SGF", game());
        // setup runs create, start and resume, and by then the extra has put exactly one task in
        // the manager.
        HawkEyeListActivity list = Robolectric.buildActivity(HawkEyeListActivity.class, intent).setup().get();
        assertEquals(1, HawkEyeTaskManager.getInstance().getTasks().size());
        HawkEyeTask task = HawkEyeTaskManager.getInstance().getTasks().get(0);

        Button state = stateButton(list);
        assertEquals(list.getString(R.string.analyse), state.getText().toString());
        // A fresh task's button reads Analyse and opens the engine dialog instead of starting at
        // once.
        state.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.engine)).setSelection(enginePosition);
        // Runs main-looper work queued by the selection before the time field and the positive
        // button are used.
        ShadowLooper.idleMainLooper();
        ((PlusMinusEditText) dialog.findViewById(R.id.time_edit)).setNumber(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button creates the analyser before returning. The loops below both sleep
        // and idle the looper, so background progress and its UI updates both advance.
        assertNotNull(task.mAnalyser);

        if (pauseOnce) {
            // paused after the first move, the task stays where it is until resumed
            for (int i = 0; i < 600 && task.mAnalysingIndex < 0; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            // Clicking the running task's button pauses it.
            stateButton(list).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(task.isAnalysing());
            assertEquals(list.getString(R.string.analyse), stateButton(list).getText().toString());
            int index = task.mAnalysingIndex;
            // Waits 2.5 seconds without idling the looper. If the pause did not stop the engine,
            // the index would move on and the next check would fail.
            Thread.sleep(2500);
            assertEquals(index, task.mAnalysingIndex);
            // A second click resumes at once, with no dialog step.
            stateButton(list).performClick();
            assertTrue(task.isAnalysing());
        }
        // Allows up to 1200 rounds of 100 ms, about two minutes, for all five moves. On a timeout,
        // the assert message shows how far the task got.
        for (int i = 0; i < 1200 && !task.isAnalysed(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("checked " + task.getProgress(), task.isAnalysed());
        // The progress label shares the state button's parent and reads 100.0% once every move is
        // checked.
        assertEquals("100.0%", ((TextView) ((View) stateButton(list).getParent()).findViewById(R.id.progress)).getText().toString());

        // each move has the engine's candidates, its best move and the mover's coincidence: the
        // share of the mover's moves so far that were among the engine's candidates
        int[] candidates = new int[2];
        int[] moves = new int[2];
        for (SGFMove move : task.mSGF.getMovesWithoutPass()) {
            assertFalse(move.mHeatMap.isEmpty());
            assertNotNull(move.mBestMove);
            int side = move.mIsBlack ? 0 : 1;
            moves[side]++;
            // The played point becomes a GTP vertex on the 19 board, the key form of mHeatMap.
            // Take Black's pd, pp and fq: if pd is a candidate and pp is not, the running shares
            // are 1/1 = 1.0 and then 1/2 = 0.5. Each move's stored coincidence must match its
            // share within 0.0001.
            candidates[side] += move.mHeatMap.containsKey(GtpCoordinates.toVertex(new Point(move.mPosition.x, move.mPosition.y), 19)) ? 1 : 0;
            float coincidence = move.mIsBlack ? move.mBlackCoincidence : move.mWhiteCoincidence;
            assertEquals(move.mHeatMap.keySet().toString(), candidates[side] / (float) moves[side], coincidence, 0.0001f);
        }
        // The game as a whole also carries a non-empty heat map once checking ends.
        assertFalse(task.mSGF.mHeatMap.isEmpty());
        // the finished task is what the cache holds
        assertEquals(task, ((List<?>) CacheManager.getInstance().get("KEY_HAWK_EYE_LIST")).get(0));

        // the finished task opens its result screen
        Button open = stateButton(list);
        assertEquals(list.getString(R.string.open), open.getText().toString());
        open.performClick();
        // Robolectric only records the started intent, so the result screen is built by hand from
        // it.
        Intent result = shadowOf(list).getNextStartedActivity();
        assertEquals(HawkEyeActivity.class.getName(), result.getComponent().getClassName());
        HawkEyeActivity shown = Robolectric.buildActivity(HawkEyeActivity.class, result).setup().get();
        ShadowLooper.idleMainLooper();
        PagerAdapter pages = ((ViewPager) shown.findViewById(R.id.pager)).getAdapter();
        // Expects five pages with the slips page at index 3. The title shows the last move number,
        // 5, and the game name.
        assertEquals(5, pages.getCount());
        assertEquals(shown.getString(R.string.tab_title_slips), pages.getPageTitle(3));
        assertEquals("Move 5 hawk-eye test", shown.getSupportActionBar().getTitle().toString());

        // a slip or tesuji row takes the board to its move
        shown.setMoveIndex(2);
        // Idling runs the UI update, after which the seek bar and the title both report move 2.
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((IndicatorSeekBar) shown.findViewById(R.id.progress)).getProgress());
        assertEquals("Move 2 hawk-eye test", shown.getSupportActionBar().getTitle().toString());
        // Ends the list screen and hands the analysed task back to the caller.
        list.finish();
        return task;
    }

    @Test
    public void leelaChecksAQueuedGameToItsResultScreen() throws Exception {
        // Leela's panel starts with the default weight
        EngineFiles.installLeelaWeight();

        // Selects engine spinner position 0, with one pause and resume on the way.
        checkGame(0, true);
    }

    @Test
    public void aqChecksAQueuedGameToItsResultScreen() throws Exception {
        EngineFiles.installAqNetworks();

        // Selects spinner position 1, checked straight through without a pause.
        checkGame(1, false);
    }

    @Test
    public void gamesAreQueuedFromTheButtonAndAPickedFileAndDeleted() throws Exception {
        // the hawk-eye button of a screen with a loaded game (the deep link's) opens the list with it
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Uses the layout that holds the hawk-eye button. The helper binds to it with a null
        // second argument, and setSgf gives it the game to pass on.
        host.setContentView(R.layout.activity_schema);
        new HawkEyeButtonHelper(host, null).setSgf(game());
        host.findViewById(R.id.hawk_eye).performClick();
        // The click only records an intent, so the list is built from that intent to see the
        // queued game.
        Intent intent = shadowOf(host).getNextStartedActivity();
        HawkEyeListActivity list = Robolectric.buildActivity(HawkEyeListActivity.class, intent).setup().get();
        assertEquals(1, HawkEyeTaskManager.getInstance().getTasks().size());

        // a file picked from the list's menu is queued too
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.sgf");
        // Writes the same game under a different name, so the later assert can tell the picked
        // task from the first.
        Files.write(file.toPath(), GAME.replace("hawk-eye test", "picked").getBytes("UTF-8"));
        shadowOf(list).clickMenuItem(R.id.action_load_sgf);
        Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
        // Answers the picker as if that file were chosen. Idling then lets the list read it and
        // queue it after the first task.
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        // The later checks rely on getTasks returning the manager's live list, so the deletion
        // shows through this reference.
        List<HawkEyeTask> tasks = HawkEyeTaskManager.getInstance().getTasks();
        assertEquals(2, tasks.size());
        assertEquals("picked", tasks.get(1).mSGF.getGameName());

        // deleting the first asks first, then drops it from the queue and the cache
        HawkEyeTask first = tasks.get(0);
        ((View) stateButton(list).getParent()).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Allows up to 50 rounds of 20 ms, about one second, for the first task to leave the list
        // after the confirm.
        for (int i = 0; i < 50 && tasks.contains(first); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, tasks.size());
        // The cache key must hold a list equal to the queue after the removal.
        assertEquals(tasks, CacheManager.getInstance().get("KEY_HAWK_EYE_LIST"));
    }

    @Test
    public void theQueueSurvivesARestart() throws Exception {
        HawkEyeTask task = new HawkEyeTask();
        task.mSGF = game();
        task.mAnalysingIndex = 1;
        // Adds a task stopped at index 1 of the five-move game, which the restore below expects to
        // find in the disk cache.
        HawkEyeTaskManager.getInstance().addTask(task);

        // A new process: nothing in memory, the manager reads the queue back from the disk cache.
        getField(CacheManager.getInstance(), "memory", Map.class).clear();
        // The constructor is private, so reflection builds a second manager beside the singleton.
        // With the memory map just cleared, it has to load the queue from disk.
        Constructor<HawkEyeTaskManager> constructor = HawkEyeTaskManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        List<HawkEyeTask> restored = constructor.newInstance().getTasks();

        assertEquals(1, restored.size());
        assertEquals("hawk-eye test", restored.get(0).mSGF.getGameName());
        // Index 1 of five moves reads back as progress 0.4. No analyser comes back with the task,
        // so it must be started again.
        assertEquals(0.4f, restored.get(0).getProgress(), 0.0001f);
        assertTrue(restored.get(0).isAnalyserNull());
    }

    @Test
    public void aFinishedTaskStartedAgainReplaysEachMoveOnce() throws Exception {
        HawkEyeTask task = new HawkEyeTask();
        task.mSGF = game();
        // An index equal to the move count marks every move as done.
        task.mAnalysingIndex = task.mSGF.getMovesWithoutPass().size();
        List<Object> played = new ArrayList<>();
        // A dynamic proxy records each playMove argument and returns null for every call.
        task.mAnalyser = (Analyser) Proxy.newProxyInstance(Analyser.class.getClassLoader(), new Class<?>[] {Analyser.class},
                (analyser, method, args) -> {
                    if (method.getName().equals("playMove")) {
                        played.add(args[0]);
                    }
                    return null;
                });

        // Restarting a finished task must replay the five moves onto the analyser once each, so a
        // count above 5 means a move was sent more than once.
        task.startAnalyse(1);
        assertEquals(5, played.size());
    }

    @Test
    public void theCoincidenceChartKeepsOneSetOfPercentLabels() throws Exception {
        HawkEyeModel model = new HawkEyeModel();
        model.sgf = game();
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        CoincidenceChartPresenter chart = new CoincidenceChartPresenter(host, model);

        chart.refreshChart();
        // The second refresh must not add another set of labels: 101 values are expected, and a
        // duplicated set would give 202.
        chart.refreshChart();

        Axis percent = ((LineChartView) chart.getChartView()).getLineChartData().getAxisYLeft();
        assertEquals(101, percent.getValues().size());
    }

    private static <T> T getField(Object owner, String name, Class<T> type) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass. setAccessible opens it even when it is private.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(owner));
    }
}
