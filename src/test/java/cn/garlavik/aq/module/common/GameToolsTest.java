/*
 * Exercises the in-game tools against a small hand-built game on a plain BaseActivity: saving an
 * SGF, the win-ratio and used-time graphs, and sharing the board image. Each helper is constructed
 * with the activity and the game and is not kept. The test then reaches it only through
 * onOptionsItemSelected with a fake menu item, so it relies on the helper hooking into that
 * activity's menu handling. setUp builds a fresh activity and game before every test. Results that
 * appear later, such as the saved file or the share chooser, are polled for with short sleeps.
 */
package cn.garlavik.aq.module.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.core.model.FeatureBoard;
import cn.garlavik.aq.module.graph.UsedTimeActivity;
import cn.garlavik.aq.module.graph.WinRatioActivity;
import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.game.board.go.GoBoard;
import cn.garlavik.lib.game.board.go.elements.position.GoStone;
import cn.garlavik.lib.game.board.go.move.MoveFactory;
import cn.garlavik.lib.gtp.HumanEngine;
import cn.garlavik.lib.sgf.Point;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * The in-game tools the menus open, on a short game: B D16 (55%, 2 s), W Q4 (no ratio, 3 s), B pass.
 */
@RunWith(RobolectricTestRunner.class)
public class GameToolsTest {

    /**
     * Rebuilt before each test, so no test sees another's helpers or moves.
     */
    private BaseActivity activity;
    private GameContext game;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        game = new GameContext();
        // The komi given here is the 6.5 the saved record must carry.
        game.featureBoard = new FeatureBoard(6.5f);
        game.goBoard = new GoBoard(19, 0);
        // Human engines on both sides, so no engine program is started.
        game.blackEngine = new HumanEngine();
        game.whiteEngine = new HumanEngine();
        // Move coordinates are one-based: this (4,4) comes back from the saved record as
        // Point(3,3), and (16,16) as (15,15).
        MoveFactory black = MoveFactory.createMove(4, 4, new GoStone(true));
        black.setWinRatio(0.55f);
        black.setUsedTime(2000);
        MoveFactory white = MoveFactory.createMove(16, 16, new GoStone(false));
        // White gets a used time but no win ratio, so the graphs must cope with a move that has
        // none.
        white.setUsedTime(3000);
        game.goBoard.makeMove(black);
        game.goBoard.makeMove(white);
        // Saved as Point(-1,-1), as the last assertion of the save test expects.
        game.goBoard.makeMove(MoveFactory.createPassMove(true));
    }

    @Test
    public void savedSgfReadsBackWithTheGamesMoves() throws Exception {
        // Not kept: the menu selection below reaches it through the activity.
        new SgfSaveController(activity, game);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_sgf));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText("short-game");
        ((EditText) dialog.findViewById(R.id.black_name)).setText("Me");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button both starts the save and dismisses the dialog.
        assertTrue(!dialog.isShowing());

        // The directory string is joined directly to the file name, so it is expected to end with
        // a separator.
        File file = new File(StoragePaths.getDirectory(2) + "short-game.sgf");
        SGF sgf = null;
        // Up to 100 tries of 50 ms, so 5 s. A parse error, or a record with fewer than the three
        // moves, means the file is not fully written yet.
        for (int i = 0; i < 100 && sgf == null; i++) {
            Thread.sleep(50);
            try {
                sgf = SgfParser.parse(file);
                if (sgf.mMoves.size() < 3) {
                    sgf = null;
                }
            } catch (Exception ignored) {
            }
        }
        assertEquals("Me", sgf.mBlackPlayer);
        assertEquals(6.5f, sgf.mKomi, 0);
        assertEquals(3, sgf.mMoves.size());
        // Position (4,4) on the board is zero-based (3,3) in the record, and the first move keeps
        // black's colour.
        assertEquals(new Point(3, 3), sgf.mMoves.get(0).mPosition);
        assertTrue(sgf.mMoves.get(0).mIsBlack);
        assertEquals(new Point(15, 15), sgf.mMoves.get(1).mPosition);
        assertEquals(new Point(-1, -1), sgf.mMoves.get(2).mPosition);
    }

    private List<Line> openGraph(int menuId, Class<? extends BaseActivity> graph) {
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(graph.getName(), intent.getComponent().getClassName());
        BaseActivity shown = Robolectric.buildActivity(graph, intent).setup().get();
        ShadowLooper.idleMainLooper();
        LineChartView chart = shown.findViewById(R.id.chart);
        return chart.getLineChartData().getLines();
    }

    @Test
    public void graphsGetTheMovesValues() throws Exception {
        new WinRatioHelper(activity, game);
        new UsedTimeHelper(activity, game);

        // Win rate: black's 55% at its place among the rated moves; white's move has none.
        List<Line> lines = openGraph(R.id.action_win_ratio, WinRatioActivity.class);
        // The black line has two points with the 55% at the second, so a ratio of 0.55 is plotted
        // as 55; white's unrated move still leaves one point.
        List<PointValue> black = lines.get(0).getValues();
        assertEquals(2, black.size());
        assertEquals(55f, black.get(1).getY(), 0.01f);
        assertEquals(1, lines.get(1).getValues().size());

        // Thinking time in seconds, black then white.
        lines = openGraph(R.id.action_use_time, UsedTimeActivity.class);
        // Used times in milliseconds become seconds: 2000 to 2 and 3000 to 3. White's point sits
        // at x = 2, the number of its move in the game.
        assertEquals(2f, lines.get(0).getValues().get(1).getY(), 0.01f);
        assertEquals(3f, lines.get(1).getValues().get(1).getY(), 0.01f);
        assertEquals(2f, lines.get(1).getValues().get(1).getX(), 0.01f);

        // Recreated after the process was killed, with no histories: each graph closes.
        for (Class<? extends BaseActivity> graph : Arrays.asList(WinRatioActivity.class, UsedTimeActivity.class)) {
            // Both fields are static (set with a null instance); clearing them and building with a
            // saved-state Bundle mimics a rebuild after the process died, and each graph must then
            // finish itself.
            for (String name : new String[]{"ownHistory", "rivalHistory"}) {
                Field field = graph.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            assertTrue(Robolectric.buildActivity(graph).setup(new Bundle()).get().isFinishing());
        }
    }

    /** Notes each thread that draws the view, through a foreground drawn with it. */
    public static Set<Thread> drawingThreads(View view) {
        // A concurrent set, since draws may come from any thread while the test reads it.
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        // Replaces any foreground the view had. The drawable is transparent and its draw only
        // records the calling thread, so the picture is not changed.
        view.setForeground(new ColorDrawable(Color.TRANSPARENT) {
            @Override
            public void draw(Canvas canvas) {
                threads.add(Thread.currentThread());
            }
        });
        return threads;
    }

    @Test
    public void sharedBoardImageGoesOutThroughTheFileProvider() throws Exception {
        // An exact 400 by 400 measure and layout gives the view a size to draw into for the image.
        game.boardView = new BoardView(activity);
        game.boardView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        game.boardView.layout(0, 0, 400, 400);
        Set<Thread> drawing = drawingThreads(game.boardView);
        new ShareBoardHelper(activity, game);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));

        Intent chooser = null;
        // Up to 100 tries of 50 ms, so 5 s, for the chooser to be started.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cn.garlavik.aq.fileprovider", image.getAuthority());
        byte[] head = new byte[2];
        // Reading two bytes through the content resolver shows the URI resolves to a written file;
        // they must match the expected image header.
        assertEquals(2, activity.getContentResolver().openInputStream(image).read(head));
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        // the board is drawn for the image on the UI thread only
        assertEquals(Collections.singleton(Thread.currentThread()), drawing);
    }
}
