/*
 * Checks that AdBanner shows nothing in a slot that is switched off, either by the table the
 * Advertise query returns or by a hidden code. The test polls until slot 7 reads as disabled, then
 * counts the views that each banner adds to a fresh container.
 */
package cn.garlavik.aq.module.advertise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import cn.garlavik.aq.module.common.HiddenFeatures;
import cn.garlavik.aq.testing.StandInWeb;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInWeb.ensureRunning();
    }

    /**
     * Shows a banner for the slot in a new container and returns how many views it received: 0 for
     * a slot that is off, 1 for one that shows.
     */
    private static int shownViews(Activity activity, int position) {
        FrameLayout container = new FrameLayout(activity);
        new AdBanner(activity, container, "YOUR_GDT_BANNER_ID", "ca-app-pub-0000000000000000/0000000000", position).show();
        return container.getChildCount();
    }

    @Test
    public void slotsSwitchedOffInTheTableOrByTheHiddenCodeShowNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first check starts the Advertise query; the table switches slot 7 off.
        AdBanner.isPositionDisabled(7);
        // Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each time so
        // that the query's answer can be delivered.
        for (int i = 0; i < 500 && !AdBanner.isPositionDisabled(7); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AdBanner.isPositionDisabled(7));

        assertEquals(0, shownViews(activity, 7));
        assertEquals(1, shownViews(activity, 3));

        // The hidden code then switches off slot 3 as well, which showed a banner just before.
        HiddenFeatures.handleHiddenCode("//VENIVIDIVICI");
        assertEquals(0, shownViews(activity, 3));
    }
}
