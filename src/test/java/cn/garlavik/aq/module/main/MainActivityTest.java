/*
 * Drives the main screen through Robolectric. One test walks its four tab pages, the AI page's
 * analysis dialog with its weight picker, and the feedback menu item, checking the intent each
 * starts. The other two check how pages handle a user-visible hint given before their view exists,
 * or passed down by the Home page on a tablet. Steps idle the main looper so posted fragment and
 * dialog work runs before the next lookup.
 */
package cn.garlavik.aq.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import cn.garlavik.aq.R;
import cn.garlavik.aq.core.engine.leela.LeelaConfig;
import cn.garlavik.aq.module.analyse.AnalyseActivity;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.feedback.FeedbackActivity;
import cn.garlavik.aq.module.leela.LeelaWeightActivity;
import cn.garlavik.lib.base.BaseActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the main screen with its four pages, and what each page and the menu open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class MainActivityTest {

    @Test
    public void theMainScreenShowsItsPagesAndEachOpensItsScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.main_pager);
        assertEquals(4, ((TabLayout) main.findViewById(R.id.main_tabs)).getTabCount());
        List<Class<?>> pages = new ArrayList<>();
        // Fragments are collected in manager order, so the list assertion checks both which pages
        // exist and their order.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            pages.add(page.getClass());
        }
        assertEquals(List.of(HomeFragment.class, LiveFragment.class, AiFragment.class, FragmentSettings.class), pages);
        // the bundled Leela weight is copied on the first start
        assertTrue(new File(LeelaConfig.DEFAULT_WEIGHT).length() > 0);

        // Settings: the theme previews
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // More than one theme page shows the settings page built its preview pager with several
        // themes.
        assertTrue(((ViewPager) main.findViewById(R.id.theme_pager)).getAdapter().getCount() > 1);

        // AI: the analysis dialog, its Leela panel opens the weights screen, and the chosen weight goes to the engine
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.analyse_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is shown through posted work, so it is fetched only after the looper has been
        // idled.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.change).performClick();
        // Clicking change starts LeelaWeightActivity; receiveResult then feeds back an OK result
        // with the path under KEY_WEIGHT_PATH.
        Intent weights = shadowOf(main).getNextStartedActivity();
        assertEquals(LeelaWeightActivity.class.getName(), weights.getComponent().getClassName());
        // The file is never created; only the path string travels through the dialog into the
        // engine config.
        String chosen = new File(main.getFilesDir(), "chosen-weight.gz").getAbsolutePath();
        shadowOf(main).receiveResult(weights, Activity.RESULT_OK, new Intent().putExtra("KEY_WEIGHT_PATH", chosen));
        assertEquals(chosen, ((TextView) dialog.findViewById(R.id.weight_path)).getText().toString());
        // The positive button starts the analysis with a GameConfig whose analyse config must
        // carry the chosen path, so the result reached the engine settings and not only the label.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent analyse = shadowOf(main).getNextStartedActivity();
        assertEquals(AnalyseActivity.class.getName(), analyse.getComponent().getClassName());
        GameConfig config = (GameConfig) analyse.getSerializableExtra("KEY_CONFIG");
        assertEquals(chosen, ((LeelaConfig) config.mAnalyseConfig).mWeight);

        // the options menu: feedback
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPageMarkedVisibleBeforeItsViewExistsIsShownOnceItDoes() {
        // A bare BaseActivity hosts each page so it runs outside the main screen's pager.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FragmentManager fragments = host.getSupportFragmentManager();
        for (Fragment page : List.of(new HomeFragment(), new LiveFragment(), LiveSgfFragment.newInstance(0, "", ""), new FragmentSettings())) {
            // Capping the lifecycle at CREATED keeps the view from being made, so the hint arrives
            // while getView is still null; raising the cap to RESUMED then creates the view, and
            // the assertion checks the hint survived.
            fragments.beginTransaction().add(android.R.id.content, page).setMaxLifecycle(page, Lifecycle.State.CREATED).commitNow();
            page.setUserVisibleHint(true);
            fragments.beginTransaction().setMaxLifecycle(page, Lifecycle.State.RESUMED).commitNow();
            assertTrue(page.getView() != null && page.getUserVisibleHint());
        }
    }

    /**
     * The +large qualifier makes the configuration a tablet-sized screen for this test only.
     */
    @Test
    @Config(qualifiers = "+large")
    public void onATabletHomeOpensOnItsSecondPageAndPassesItsVisibilityToIt() {
        HomeFragment home = new HomeFragment();
        // Reuses the hosting helper from OnlineSgfFragmentTest, which adds the fragment to a fresh
        // BaseActivity's content.
        OnlineSgfFragmentTest.host(home);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment second = null;
        // The child whose KEY_TYPE argument is 1 is kept; if none has it, second stays null and
        // the assertion throws.
        for (Fragment page : home.getChildFragmentManager().getFragments()) {
            second = page.getArguments().getInt("KEY_TYPE") == 1 ? page : second;
        }
        assertTrue(second.getUserVisibleHint());

        // Hiding Home must also hide the child, so the hint is passed down in both directions.
        home.setUserVisibleHint(false);
        assertFalse(second.getUserVisibleHint());
    }
}
