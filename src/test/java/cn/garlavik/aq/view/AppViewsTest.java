/*
 * Robolectric tests, with native graphics so the pixels are real, that draw TerrainMapView and
 * HeatMapView into a 400 px bitmap and read colors at intersections, and that click
 * PlusMinusEditText's buttons. render lays a view out and draws it, and at turns an intersection
 * into its pixel on that bitmap.
 */
package cn.garlavik.aq.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class AppViewsTest {

    /**
     * Lays the view out at 400 px (20 px cells with coordinates), draws it and returns the pixel
     * at intersection (x, y).
     */
    private static Bitmap render(View view) {
        view.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int at(Bitmap bitmap, int x, int y) {
        // With 20 px cells and the first line at 20 px, intersection (3, 15) is read at pixel (80,
        // 320).
        return bitmap.getPixel(20 + x * 20, 20 + y * 20);
    }

    @Test
    public void terrainMapShadesOnlyPointsBeyondTheThreshold() {
        TerrainMapView view = new TerrainMapView(RuntimeEnvironment.getApplication());
        view.setBlackAreaColor(0xFFFF0000);
        view.setWhiteAreaColor(0xFF0000FF);
        // Values beyond 0.4 in either direction are shaded: 1 and -1 get the two area colors,
        // while 0.3 at (10, 10) stays transparent.
        view.setThreshold(0.4f);
        float[] map = new float[361];
        map[3 + 15 * 19] = 1;
        map[16 + 2 * 19] = -1;
        map[10 + 10 * 19] = 0.3f;
        view.setTerrainMap(map);
        Bitmap bitmap = render(view);

        assertEquals(0xFFFF0000, at(bitmap, 3, 15));
        assertEquals(0xFF0000FF, at(bitmap, 16, 2));
        assertEquals(0, at(bitmap, 10, 10));
        // (15, 3) holds 0 in the map and mirrors (3, 15), so a swap of x and y would show up here.
        assertEquals(0, at(bitmap, 15, 3));
    }

    @Test
    public void heatMapDrawsCandidatesAndRingsTheBest() {
        HeatMapView view = new HeatMapView(RuntimeEnvironment.getApplication());
        float[] policy = new float[361];
        float[] winrate = new float[361];
        int[] visits = new int[361];
        // -1 fills every point without a candidate, so only the two points set below carry data.
        java.util.Arrays.fill(winrate, -1);
        java.util.Arrays.fill(visits, -1);
        winrate[3 + 15 * 19] = 0.5f;
        visits[3 + 15 * 19] = 10;
        winrate[15 + 3 * 19] = 0.6f;
        visits[15 + 3 * 19] = 100;
        // The highlighted index is (15, 3), the point with 100 visits.
        view.setHighlightPosition(15 + 3 * 19);
        view.setMapData(policy, winrate, visits);
        Bitmap bitmap = render(view);

        // The disc's rim: yellow only around the best move.
        assertEquals(0xFFFFD600, bitmap.getPixel(20 + 15 * 20 + 8, 20 + 3 * 20));
        assertEquals(0, bitmap.getPixel(20 + 10 * 20, 20 + 10 * 20));
        // 8 px right of the center of (3, 15) lands on the other disc's rim, which must be drawn
        // but not in the ring color.
        int other = bitmap.getPixel(20 + 3 * 20 + 8, 20 + 15 * 20);
        assertEquals(true, other != 0 && other != 0xFFFFD600);

        // Null arrays clear the data, and the point that was ringed draws nothing afterward.
        view.setMapData(null, null, null);
        assertEquals(0, at(render(view), 15, 3));
    }

    @Test
    public void plusAndMinusStepTheNumber() {
        PlusMinusEditText edit = new PlusMinusEditText(RuntimeEnvironment.getApplication());
        edit.setNumber(1);
        // Child 2 steps up and child 0 steps down. From 2, three steps down stop at 0, so the
        // number does not go below zero.
        edit.getChildAt(2).performClick();
        assertEquals(2, edit.getNumber());
        edit.getChildAt(0).performClick();
        edit.getChildAt(0).performClick();
        edit.getChildAt(0).performClick();
        assertEquals(0, edit.getNumber());
    }
}
