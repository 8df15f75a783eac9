/*
 * Robolectric tests of the base library, run under the app's own AQApplication: resource loading
 * through the library's R, the disk cache, copying picked documents into the cache, lazy loading
 * in BaseFragment and header order in LoadMoreAdapter. The tests use the application's shared
 * state, such as BaseApplication.instance and the cache that CacheManager writes to, rather than
 * building their own. CountingFragment at the end is the BaseFragment used to count lazy loads.
 */
package cn.garlavik.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garlavik.aq.AQApplication;
import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.lib.base.adapter.ItemHolder;
import cn.garlavik.lib.base.adapter.LoadMoreAdapter;
import cn.garlavik.lib.base.adapter.LoadMoreHolder;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.module.cache.DiskCache;
import cn.garlavik.lib.base.util.UriUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest {

    @Test
    public void resourcesLoadThroughTheLibrary() {
        // No Config overrides the application here, so the manifest's AQApplication runs, and its
        // start must have set BaseApplication.instance.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AQApplication);
        assertNotNull(BaseApplication.instance);

        // The load-more row: its ids resolve and its spinner is an animation-list.
        LoadMoreHolder holder = new LoadMoreHolder(
                ViewInflater.inflate(BaseApplication.instance, R.layout.vw_load_more));
        // startAnimation must leave the row visible.
        holder.startAnimation();
        assertEquals(View.VISIBLE, holder.itemView.getVisibility());

        // The toast view: inflated through the app's R, with the text set.
        ToastUtil.show("saved");
        // ShadowToast keeps the last toast shown, so its custom view can be inspected.
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("saved", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
    }

    @Test
    public void cacheSurvivesRestart() {
        // AQApplication set the disk cache up at start; a new DiskCache on the same folder stands
        // for the next process.
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        // Written through the shared manager, which the application set up on its disk folder at
        // start.
        CacheManager.getInstance().put("KEY_LIST", list);

        // A second DiskCache on StoragePaths.getDirectory(12), with a cap of 256 * 1024 * 1024
        // bytes (256 MB), must read what the first one wrote.
        DiskCache reopened = new DiskCache(BaseApplication.instance,
                new File(StoragePaths.getDirectory(12)), 256 * 1024 * 1024);
        assertEquals(list, reopened.get("KEY_LIST"));
        // An unknown key gives null.
        assertNull(reopened.get("KEY_MISSING"));
    }

    @Test
    public void pickedDocumentsWithoutAPathAreCopiedToTheCache() throws Exception {
        ShadowPackageManager packages = shadowOf(BaseApplication.instance.getPackageManager());
        // Both authorities are registered as providers answering
        // DocumentsContract.PROVIDER_INTERFACE, so their URIs are recognized as document URIs.
        for (String authority : new String[]{"com.android.providers.downloads.documents",
                "com.android.providers.media.documents"}) {
            ProviderInfo provider = new ProviderInfo();
            provider.authority = authority;
            provider.packageName = authority;
            provider.name = authority + ".Provider";
            packages.addOrUpdateProvider(provider);
            packages.addIntentFilterForProvider(new ComponentName(authority, provider.name),
                    new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        // A prefixed Downloads id, a bare one the public downloads don't know, and a picked PDF
        String[][] documents = {{"com.android.providers.downloads.documents", "msf:136"},
                {"com.android.providers.downloads.documents", "136"},
                {"com.android.providers.media.documents", "document:7"}};
        for (String[] document : documents) {
            // Each URI serves its own id as content, for example the bytes of "msf:136" for the
            // first one, so the file read back shows which URI it was copied from.
            Uri uri = DocumentsContract.buildDocumentUri(document[0], document[1]);
            shadowOf(BaseApplication.instance.getContentResolver()).registerInputStream(uri,
                    new ByteArrayInputStream(document[1].getBytes()));
            // The assert below only checks the bytes of the file at the returned path, not where
            // that file lies.
            String path = UriUtil.getFilePath(BaseApplication.instance, uri);
            assertEquals(document[1], new String(Files.readAllBytes(new File(path).toPath())));
        }
    }

    @Test
    public void lazyLoadFiresOnceOnFirstVisibility() {
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        // A generated id lets the fragment transaction find the container.
        container.setId(View.generateViewId());
        activity.setContentView(container);

        CountingFragment fragment = new CountingFragment();
        // As a legacy pager does: hidden until it becomes the current page.
        fragment.setUserVisibleHint(false);
        // commitNow adds the fragment synchronously, so it is in place before the hints change,
        // and while hidden it must not lazy-load yet.
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        assertEquals(0, fragment.lazyLoads);

        fragment.setUserVisibleHint(true);
        fragment.setUserVisibleHint(false);
        fragment.setUserVisibleHint(true);
        // Showing, hiding and showing again loads only once, because the load is tied to the first
        // time the fragment becomes visible.
        assertEquals(1, fragment.lazyLoads);
        assertNotNull(fragment.getContentView());
    }

    @Test
    public void headersShowInTheOrderAdded() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        LoadMoreAdapter<String> rows = new LoadMoreAdapter<String>(list) {
            @Override
            public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
                return new ItemHolder(new TextView(parent.getContext()));
            }

            @Override
            public void bindItem(ItemHolder holder, int realPosition) {
            }
        };
        list.setAdapter(rows);
        View first = new View(activity);
        View second = new View(activity);
        rows.addHeader(first);
        rows.addHeader(second);
        // Measuring and laying out the list by hand makes it create its child views without a
        // window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The first header added must be the first child, so the headers are not stacked in
        // reverse.
        assertSame(first, list.getChildAt(0));
        assertSame(second, list.getChildAt(1));
    }

    /**
     * Public and static so the fragment manager can recreate it through its no-argument
     * constructor. lazyLoads counts the onLazyLoad calls.
     */
    public static class CountingFragment extends BaseFragment {
        int lazyLoads;

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // An empty layout is enough, because only the lazy-load count is checked.
            return new FrameLayout(inflater.getContext());
        }

        @Override
        protected void onLazyLoad() {
            lazyLoads++;
        }
    }
}
