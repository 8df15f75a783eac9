/*
 * Tests the Home page's game lists and its search against a local web server that StandInWeb
 * starts before the class. It also offers static helpers that other tests reuse, such as host in
 * MainActivityTest. host attaches a fragment to a fresh BaseActivity, page finds the first list
 * page, and list forces a layout so rows exist. games and click reach the adapter and its rows,
 * and await pumps the main looper while background loads finish. Network results arrive on other
 * threads, so assertions wait through await rather than a single idle.
 */
package cn.garlavik.aq.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.module.common.HiddenFeatures;
import cn.garlavik.aq.module.review.ReviewActivity;
import cn.garlavik.aq.module.search.SearchListActivity;
import cn.garlavik.aq.testing.StandInWeb;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.aq.testing.EngineFiles;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Home page's game lists and the search, read from the stand-in web server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSgfFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInWeb.ensureRunning();
    }

    /**
     * Polls up to 3000 times, sleeping 20 ms and then advancing the main looper 20 ms, which gives
     * background work about a minute; the final assert fails the test if the condition never
     * holds.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    public static BaseActivity host(Fragment fragment) {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    // Whether the first page shows games yet
    public static boolean shows(FragmentActivity activity) {
        View view = page(activity).getView();
        // Returns false instead of throwing while the page has no view or list yet, so it can be
        // polled before the fragment is laid out.
        RecyclerView list = view == null ? null : view.findViewById(R.id.recycler);
        return list != null && ((DelegateAdapter<?>) list.getAdapter()).size() > 0;
    }

    // The first page a screen shows: a fragment of it, or its pager's page of type 0
    public static Fragment page(FragmentActivity activity) {
        // Only the activity's first fragment is examined; a child with KEY_TYPE 0 wins, and
        // otherwise the fragment itself is returned.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
        for (Fragment page : fragment.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("KEY_TYPE") == 0) {
                return page;
            }
        }
        return fragment;
    }

    public static RecyclerView list(FragmentActivity activity) {
        RecyclerView list = page(activity).getView().findViewById(R.id.recycler);
        // Rows are bound only after measure and layout; the fixed 720 by 2400 pixel size leaves
        // room for several rows, so findViewHolderForAdapterPosition can find them.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2400);
        return list;
    }

    @SuppressWarnings("unchecked")
    public static DelegateAdapter<SGF> games(FragmentActivity activity) {
        return (DelegateAdapter<SGF>) list(activity).getAdapter();
    }

    public static void click(FragmentActivity activity, int index) {
        RecyclerView list = list(activity);
        DelegateAdapter<SGF> adapter = games(activity);
        // Game indices skip the adapter's header rows, so game 0 sits at adapter position
        // getHeaderCount.
        list.findViewHolderForAdapterPosition(index + adapter.getHeaderCount()).itemView.performClick();
    }

    // Picks AQ in the review dialog and starts; returns the screen it opened
    public static Intent startWithAQ(BaseActivity activity) throws Exception {
        // The AQ networks are installed before the latest dialog, which must already be open, has
        // its engine switched to index 1.
        EngineFiles.installAqNetworks();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.engine)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog closing shows the start was accepted; the next started activity is then the
        // screen it opened.
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeListLoadsMoreAndOpensAGameIntoReview() throws Exception {
        SGF cached = new SGF();
        cached.mUrl = "http://gokifu.com/f/cached.sgf";
        // A cached list is stored under KEY_CACHE_SGF_LIST0 before the fragment exists, so the
        // page can show it before the network answers.
        CacheManager.getInstance().put("KEY_CACHE_SGF_LIST0", new ArrayList<>(List.of(cached)));
        BaseActivity activity = host(new HomeFragment());
        // The cached list shows until the first page comes (the main thread's tasks run one at a time)
        for (int i = 0; i < 5000 && !shows(activity); i++) {
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertEquals(cached.mUrl, games(activity).getItem(0).mUrl);
        // Once the network page arrives, the list holds 3 games.
        await(() -> games(activity).size() == 3);
        assertEquals("Iyama Yuta", games(activity).getItem(1).mBlackPlayer);

        // The second page starts with the last game of the first (pushed down by a new one): it is not listed twice
        ((OnlineSgfFragment) page(activity)).onLoadMore();
        await(() -> games(activity).size() > 3);
        assertEquals(5, games(activity).size());
        assertEquals("http://gokifu.com/f/g5.sgf", games(activity).getItem(4).mUrl);

        // A game is downloaded and offered for review
        click(activity, 1);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(loading.isShowing());
        Intent review = startWithAQ(activity);
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        SGF sgf = (SGF) review.getSerializableExtra("KEY_SGF");
        // Row 1 is the second game, so the review gets g2's record with its players.
        assertEquals("http://gokifu.com/f/g2.sgf", sgf.mUrl);
        assertEquals("Park Junghwan", sgf.mWhitePlayer);
    }

    @Test
    public void searchOpensOneSourcesGamesUnlessTheWordIsAHiddenCode() throws Exception {
        BaseActivity activity = host(new HomeFragment());
        await(() -> shows(activity));
        View page = page(activity).getView();
        EditText edit = page.findViewById(R.id.search_edit);

        // This word switches the SSH feature on and starts no screen, so getNextStartedActivity
        // returns null.
        edit.setText("//7%");
        page.findViewById(R.id.search).performClick();
        assertTrue(HiddenFeatures.isSshOn());
        assertNull(shadowOf(activity).getNextStartedActivity());

        edit.setText("Sedol");
        page.findViewById(R.id.search).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        // The started intent is built into a real SearchListActivity so its title and list can be
        // checked.
        SearchListActivity results = Robolectric.buildActivity(SearchListActivity.class, search).setup().get();
        assertEquals("Sedol", results.getSupportActionBar().getTitle());
        await(() -> games(results).size() > 0);
        assertEquals(1, games(results).size());
        assertEquals("Lee Sedol", games(results).getItem(0).mBlackPlayer);
    }

    @Test
    public void aPageThatIsNoRecordClosesTheLoadingDialog() throws Exception {
        // A search list opened directly for this word yields one entry whose download is not a
        // record; the loading dialog must close with no newer dialog shown, since the latest is
        // still the loading one.
        Intent intent = new Intent().putExtra("KEY_TYPE", 0).putExtra("KEY_WORD", "Broken");
        SearchListActivity activity = Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
        await(() -> games(activity).size() == 1);

        click(activity, 0);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        await(() -> !loading.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == loading);
    }
}
