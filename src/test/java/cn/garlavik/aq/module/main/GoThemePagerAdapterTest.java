/*
 * Checks that each page of the theme pager draws its demo board in that page's theme. It does this
 * by rendering the shown board into a bitmap and sampling two pixels. The test builds a visible
 * activity holding a ViewPager with a GoThemePagerAdapter over the manager's theme list. It then
 * calls shownBoard for page 0, and again after jumping to page 6. shownBoard reads the pager
 * field, so the test must assign it before the first call.
 */
package cn.garlavik.aq.module.main;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.theme.GoTheme;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GoThemePagerAdapterTest {

    /**
     * Set by the test before shownBoard runs; shownBoard reads its current item and its children.
     */
    private ViewPager pager;

    /**
     * Draws the shown page's demo board; returns {board colour between lines, face of black
     * stone 1 at (16, 3)}.
     */
    private int[] shownBoard() {
        // Runs pending main-thread work so the pager has added and laid out the pages around its
        // current item before they are searched.
        ShadowLooper.idleMainLooper();
        GoTheme theme = GoThemeManager.getInstance().getTheme(pager.getCurrentItem());
        BoardView board = null;
        // The pager also keeps neighbouring pages as children, so the board is picked by theme
        // identity rather than by child index; if no child matches, board stays null and the
        // bitmap call below throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            BoardView b = pager.getChildAt(i).findViewById(cn.garlavik.aq.R.id.board);
            if (b.getGoTheme() == theme) {
                board = b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        // The width is split into 20 cells, so (1.5, 1.5) cells falls between lines and (17, 3.7)
        // cells hits the stone; for a board 720 pixels wide, cell is 36 and the samples are at
        // (54, 54) and (612, 133).
        float cell = board.getWidth() / 20f;
        // Alpha is masked off so the results compare as plain RGB values.
        return new int[]{bitmap.getPixel((int) (cell * 1.5f), (int) (cell * 1.5f)) & 0xFFFFFF,
                bitmap.getPixel((int) (cell * 17), (int) (cell * 3.7f)) & 0xFFFFFF};
    }

    @Test
    public void previewsShowEachThemeWithItsDemoStones() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        pager = new ViewPager(activity);
        pager.setAdapter(new GoThemePagerAdapter(activity, GoThemeManager.getInstance().getThemes()));
        activity.setContentView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int[] first = shownBoard();
        assertEquals(0xE8C77A, first[0]);
        assertEquals(0x111111, first[1]);

        // Index 6 is the default theme.
        pager.setCurrentItem(6, false);
        int[] standard = shownBoard();
        assertEquals(0xDCB35C, standard[0]);
        assertEquals(0x111111, standard[1]);
    }
}
