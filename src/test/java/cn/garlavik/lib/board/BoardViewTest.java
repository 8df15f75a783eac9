/*
 * Robolectric tests of BoardView with native graphics. Before each test, setUp measures and lays
 * out a board 400 px wide, where cells are 20 px and the first line sits at 20 px. pixelAt draws
 * the board into a fresh bitmap and reads the RGB at an intersection with the alpha masked off,
 * and stone builds a numbered stone. The tests cover mapping a touch to an intersection, adding
 * and removing stones with change callbacks, and switching theme.
 */
package cn.garlavik.lib.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import cn.garlavik.lib.board.theme.FifthGoTheme;
import cn.garlavik.lib.board.theme.GoTheme;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class BoardViewTest {

    private BoardView board;

    @Before
    public void setUp() {
        board = new BoardView(RuntimeEnvironment.getApplication());
        // 400 px with coordinates: 20 px cells, the first line at 20 px.
        board.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        board.layout(0, 0, board.getMeasuredWidth(), board.getMeasuredHeight());
    }

    private int pixelAt(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        // Masking with 0xFFFFFF drops the alpha, so colors compare as plain RGB.
        return bitmap.getPixel(20 + x * 20, 20 + y * 20) & 0xFFFFFF;
    }

    private static Stone stone(int x, int y, StoneColor color) {
        Stone stone = new Stone();
        stone.intersection = new Intersection(x, y);
        stone.color = color;
        stone.number = 1;
        return stone;
    }

    @Test
    public void touchIsTurnedIntoTheIntersectionUnderTheFinger() {
        List<Intersection> touched = new ArrayList<>();
        // findIntersection maps the event's coordinates to a point, and the listener returns the
        // result of add, which is true, so it consumes the event.
        board.setOnTouchListener((v, e) -> touched.add(board.findIntersection(e.getX(), e.getY())));
        long now = SystemClock.uptimeMillis();
        // The touch lands at (86, 313). (86 - 20) / 20 = 3.3 and (313 - 20) / 20 = 14.65, so the
        // nearest intersection is (3, 15).
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20 + 3 * 20 + 6, 20 + 15 * 20 - 7, 0));
        // (5, 5) lies inside the coordinate margin, before the first line.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));

        assertEquals(400, board.getMeasuredHeight());
        assertEquals(new Intersection(3, 15), touched.get(0));
        // The coordinate margin is off the grid.
        assertNull(touched.get(1));
    }

    @Test
    public void placedAndRemovedStonesShowAndReportTheChange() {
        int[] changes = {0};
        // Counts each board change, so one add and one remove should give 2.
        board.addBoardChangeListener(() -> changes[0]++);
        // The empty board's color at (3, 15), kept to compare against after the stone is removed.
        int empty = pixelAt(3, 15);
        Stone black = stone(3, 15, StoneColor.BLACK);
        board.setDrawNumberStyle(0);
        board.addStone(black);
        assertEquals(0x111111, pixelAt(3, 15));

        board.removeStone(black);
        assertEquals(empty, pixelAt(3, 15));
        assertEquals(2, changes[0]);

        // Undoing and redoing a pass hands the view a stone without an intersection.
        Stone pass = new Stone();
        pass.color = StoneColor.WHITE;
        // The pass stone has no intersection, and adding and removing it must leave the drawing
        // unchanged.
        board.addStone(pass);
        board.removeStone(pass);
        assertEquals(empty, pixelAt(3, 15));
    }

    @Test
    public void themeSwitchChangesTheBoard() {
        // A point between lines shows the bare board art.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // (30, 30) lies halfway between the first two lines on both axes, so only the board art
        // shows there.
        board.draw(new Canvas(bitmap));
        assertEquals(0xDCB35C, bitmap.getPixel(30, 30) & 0xFFFFFF);

        // FifthGoTheme is built over a ThemeCache sized 1 << 20, which is 1,048,576.
        board.setGoTheme(new FifthGoTheme(new GoTheme.ThemeCache(RuntimeEnvironment.getApplication(), 1 << 20)));
        board.draw(new Canvas(bitmap));
        assertEquals(0x37474F, bitmap.getPixel(30, 30) & 0xFFFFFF);
        // The new theme also brings a sound theme whose move sound is set.
        assertNotEquals(0, board.getGoTheme().soundTheme.moveSound);
    }
}
