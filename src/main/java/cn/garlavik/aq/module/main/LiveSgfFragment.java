/*
 * Shows a paged list of game records gathered by a crawler and lets the user open one for live
 * viewing or review with a chosen analysis engine. onLazyLoad first shows any cached list from a
 * background thread and then calls onRefresh, which fetches page 0 and replaces the list;
 * onLoadMore appends later pages. A tap downloads that record into a cache file and parses it,
 * then opens a dialog whose spinner creates the engine. The dialog's OK button calls startReview,
 * which launches that engine. Crawler callbacks may run off the main thread, so each one posts its
 * UI work to the activity and drops it once the activity is destroyed.
 */
package cn.garlavik.aq.module.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.garlavik.aq.AQApplication;
import cn.garlavik.aq.R;
import cn.garlavik.aq.common.crawler.ContentCallback;
import cn.garlavik.aq.common.crawler.ContentCrawler;
import cn.garlavik.aq.common.crawler.SgfCallback;
import cn.garlavik.aq.common.crawler.SgfCrawler;
import cn.garlavik.aq.common.crawler.yike.YikeCrawler;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.core.engine.aq.AQReviewEngine;
import cn.garlavik.aq.core.engine.leela.LeelaReviewPanel;
import cn.garlavik.aq.core.engine.remote.RemoteReviewPanel;
import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.common.HiddenFeatures;
import cn.garlavik.aq.module.live.LiveActivity;
import cn.garlavik.aq.module.live.LiveSgfPoller;
import cn.garlavik.aq.module.review.ReviewActivity;
import cn.garlavik.aq.util.SettingsUtils;
import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseFragment;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.adapter.LoadMoreListener;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.util.FileUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;
import cn.garlavik.lib.base.view.RecyclerViewEx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveSgfFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListener {

    /**
     * Bundle keys under which newInstance stores the arguments that onViewCreated reads back.
     */
    private static final String KEY_TYPE = "KEY_TYPE";

    private static final String KEY_INFO = "KEY_INFO";

    private static final String KEY_WEB_PAGE = "KEY_WEB_PAGE";

    /**
     * Source selector: 0 creates the crawler, and the value is appended to the cache key so each
     * type keeps its own cached list.
     */
    private int type;

    /**
     * Header text; when empty no header row is added.
     */
    private String info;

    /**
     * Address opened by tapping the header; an empty or null value makes the tap do nothing.
     */
    private String webPageUrl;

    /**
     * Used for list pages and for per-item content crawlers, and cancelled in onDestroyView.
     */
    private SgfCrawler sgfCrawler;

    /**
     * Latest content fetch started by a tap; each tap replaces it, so onDestroyView cancels only
     * the most recent one.
     */
    private ContentCrawler currentCrawlTask;

    /**
     * Set at the start of every onRefresh; setUserVisibleHint compares against it to skip
     * refreshes within 60 seconds.
     */
    private long lastRefreshTime;

    /**
     * Last page appended. A successful refresh resets it to 0 and each successful load-more adds
     * one, so after a refresh the next load-more asks for page 1, then page 2.
     */
    private int pageIndex;

    private SwipeRefreshLayout refreshLayout;

    private RecyclerViewEx recyclerView;

    private DelegateAdapter<SGF> sgfAdapter;

    /**
     * Kept so startReview can dismiss it only after the engine has launched.
     */
    private AlertDialog reviewDialog;

    /**
     * Assigned by the spinner listener in showReviewDialog, launched by startReview and given
     * activity results from onActivityResult.
     */
    private Engine engine;

    /**
     * Puts the arguments in a Bundle so the framework restores them if it recreates the fragment.
     */
    public static LiveSgfFragment newInstance(int type, String info, String webPageUrl) {
        LiveSgfFragment fragment = new LiveSgfFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        args.putString(KEY_INFO, info);
        args.putString(KEY_WEB_PAGE, webPageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_sgf, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View rootView) {
        // With no arguments the fragment falls back to type 0 and empty strings; a present bundle
        // missing a key yields 0 or null instead.
        type = getArguments() != null ? getArguments().getInt(KEY_TYPE) : 0;
        info = getArguments() != null ? getArguments().getString(KEY_INFO) : "";
        webPageUrl = getArguments() != null ? getArguments().getString(KEY_WEB_PAGE) : "";

        refreshLayout = rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setOnItemClickListener(this::onItemClick);

        // Every row uses the same delegate whatever its view type.
        sgfAdapter = new DelegateAdapter<SGF>(recyclerView) {

            @Override
            @NonNull
            public ItemDelegate<SGF> resolveDelegate(Object viewType) {
                return new LiveSgfItemHolder();
            }
        };
        sgfAdapter.setLoadMoreListener(this);
        // hasMore is set true here and never changed in this fragment, so reaching the list end
        // keeps calling onLoadMore.
        sgfAdapter.setAutoLoad(true);
        sgfAdapter.setHasMore(true);

        recyclerView.setAdapter(sgfAdapter);

        // A header shifts item positions by one, which onItemClick subtracts back out.
        if (!TextUtils.isEmpty(info)) {
            View headerView = ViewInflater.inflate(hostActivity, R.layout.vw_live_sgf_header);
            TextView textView = headerView.findViewById(R.id.info);
            textView.setText(info);
            textView.setOnClickListener(v -> openWebPage(v));
            sgfAdapter.addHeader(headerView);
        }

        // Type 0 wraps a YikeCrawler in the SgfCrawler used for every fetch in this fragment.
        if (type == 0) {
            sgfCrawler = new SgfCrawler(new YikeCrawler());
        }
    }

    /**
     * Requests the page after pageIndex. Because pageIndex advances only on success, a failed page
     * is asked for again on the next load-more.
     */
    @Override
    public void onLoadMore() {
        sgfCrawler.crawl(pageIndex + 1, new SgfCallback() {
            @Override
            public void onSuccess(ArrayList<SGF> sgfList) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isActivityDestroyed()) {
                    activity.runOnUiThread(() -> {
                        pageIndex++;
                        // 去掉已在列表中的棋谱再追加
                        sgfList.removeAll(sgfAdapter.getItems());
                        sgfAdapter.addItems(sgfList);
                        sgfAdapter.hideLoadMore();
                    });
                }
            }

            @Override
            public void onFailure() {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isActivityDestroyed()) {
                    activity.runOnUiThread(() -> {
                        sgfAdapter.hideLoadMore();
                    });
                }
            }
        });
    }

    /**
     * The cache read runs on a new thread, and the UI steps are posted back. Cached items appear
     * at once and are then replaced by the refreshed page.
     */
    @Override
    protected void onLazyLoad() {
        new Thread() {
            @Override
            public void run() {
                // The key ends with the type, so type 0 reads "KEY_CACHE_LIVE_SGF_LIST0". A
                // missing or empty entry leaves the list unchanged.
                List<SGF> cachedList = (List<SGF>) CacheManager.getInstance()
                        .get("KEY_CACHE_LIVE_SGF_LIST" + type);
                if (hostActivity != null && !hostActivity.isActivityDestroyed()) {
                    hostActivity.runOnUiThread(() -> {
                        if (cachedList != null && !cachedList.isEmpty()) {
                            sgfAdapter.setItems(cachedList);
                        }
                        // Called even without a cache, so the first visible load always fetches
                        // page 0.
                        onRefresh();
                    });
                }
            }
        }.start();
    }

    /**
     * Forwarded so the selected engine can handle results of activities it started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (engine != null) {
            engine.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stops pending list and content crawls once the views their callbacks update are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sgfCrawler.cancel();
        if (currentCrawlTask != null) {
            currentCrawlTask.cancel();
        }
    }

    /**
     * Shows the spinner before fetching page 0, and both outcomes hide it again.
     */
    @Override
    public void onRefresh() {
        lastRefreshTime = System.currentTimeMillis();
        refreshLayout.setRefreshing(true);
        sgfCrawler.crawl(0, new SgfCallback() {

            @Override
            public void onSuccess(ArrayList<SGF> sgfList) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isActivityDestroyed()) {
                    activity.runOnUiThread(() -> {
                        // Reset even when the page is empty, so the next load-more asks for page
                        // 1.
                        pageIndex = 0;
                        // An empty page keeps the current items and does not overwrite the cache.
                        if (!sgfList.isEmpty()) {
                            CacheManager.getInstance()
                                .put("KEY_CACHE_LIVE_SGF_LIST" + type, sgfList);
                            sgfAdapter.setItems(sgfList);
                        }
                        refreshLayout.setRefreshing(false);
                    });
                }
            }

            @Override
            public void onFailure() {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isActivityDestroyed()) {
                    activity.runOnUiThread(() -> {
                        refreshLayout.setRefreshing(false);
                    });
                }
            }
        });
    }

    /**
     * Positions count the header row, so with a header position 1 maps to item 0. Taps on the
     * header or on any row past the last item are ignored.
     */
    private void onItemClick(RecyclerView parent, int position, View itemView) {
        int index = position - sgfAdapter.getHeaderCount();
        if (index < 0 || index >= sgfAdapter.size()) {
            return;
        }
        SGF sgf = sgfAdapter.getItem(index);
        String url = sgf.mUrl;
        ((BaseActivity) getActivity()).showLoading(R.string.loading);
        // Each tap gets its own content crawler, which is stored for cancelling and later handed
        // to the poller.
        ContentCrawler crawlTask = sgfCrawler.newContentCrawler();
        currentCrawlTask = crawlTask;
        crawlTask.fetch(url, new ContentCallback() {
            @Override
            public void onSuccess(String content, Object extra) {
                try {
                    // Uri.encode escapes slashes and other reserved characters, so the address
                    // becomes a single file name inside the cache directory.
                    File cacheFile = new File(StoragePaths.getDirectory(10)
                            + Uri.encode(url));
                    FileUtil.writeFile(cacheFile, new ByteArrayInputStream(content.getBytes()));
                    // Parsing from the written file keeps the parsed record and the path given to
                    // the engine in step.
                    SGF result = SgfParser.parse(cacheFile);
                    result.mUrl = url;
                    // An extra that is not Serializable throws here, and the catch turns that into
                    // the failure path.
                    result.mExtra = (Serializable) extra;
                    // When the downloaded SGF has no result, or only the placeholder text, the
                    // result shown in the tapped list item is kept, even if the list changed
                    // during the fetch. The live or review choice in startReview depends on this
                    // value.
                    if (TextUtils.isEmpty(result.mResult) || "暂无结果".equals(result.mResult)) {
                        result.mResult = sgf.mResult;
                    }
                    // Registered only after parsing has succeeded, keyed by the same address.
                    LiveSgfPoller.getInstance()
                            .addCrawler(url, crawlTask);
                    BaseActivity activity = (BaseActivity) getActivity();
                    // If the activity is gone the dialog is skipped, but the cache file and the
                    // poller entry remain.
                    if (activity != null && !activity.isActivityDestroyed()) {
                        activity.runOnUiThread(() -> {
                            openDownloadedSgf(result, cacheFile);
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A page that is no record closes the loading dialog as a failed download does
                    onFailure();
                }
            }

            // Runs on the UI thread and closes the loading dialog before the review dialog opens.
            private void openDownloadedSgf(SGF result, File cacheFile) {
                ((BaseActivity) getActivity()).hideLoading();
                showReviewDialog(result, cacheFile.getAbsolutePath());
            }

            @Override
            public void onFailure() {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isActivityDestroyed()) {
                    activity.runOnUiThread(() -> {
                        showDownloadError();
                    });
                }
            }

            private void showDownloadError() {
                ((BaseActivity) getActivity()).hideLoading();
                ToastUtil.showResource(R.string.load_sgf_error);
            }
        });
    }

    /**
     * Each spinner selection replaces engine and its settings view and stores the index, so the
     * next dialog starts with the same engine.
     */
    private void showReviewDialog(SGF sgf, String sgfPath) {
        EventTracker.trackEvent(getContext(), "3_LIVE_SGF_REVIEW");

        View view = ViewInflater.inflate(getContext(), R.layout.dialog_start_review);

        // 设置引擎列表
        Spinner engineSpinner = view.findViewById(R.id.engine);

        // SSH 开启时使用包含 SSH 的引擎列表
        if (HiddenFeatures.isSshOn()) {
            // With SSH on, these entries replace the spinner's list, so index 2 and above reach
            // the remote panel below.
            String[] engines = hostActivity.getResources().getStringArray(R.array.engine_analyse_ssh);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(hostActivity,
                    android.R.layout.simple_spinner_item, engines);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            engineSpinner.setAdapter(adapter);
        }

        ViewGroup engineItemLayout = view.findViewById(R.id.engine_container);
        // 选择引擎监听
        engineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 gives the Leela panel, 1 the AQ engine, and any higher index the remote
                // panel.
                if (i == 0) {
                    engine = new LeelaReviewPanel((BaseActivity) getActivity(), LiveSgfFragment.this);
                } else if (i == 1) {
                    engine = new AQReviewEngine(getActivity());
                } else {
                    engine = new RemoteReviewPanel(hostActivity);
                }
                // Cleared first so only the newly chosen engine's view is shown.
                engineItemLayout.removeAllViews();
                engineItemLayout.addView(engine.createView(true));
                SettingsUtils.putInt("KEY_REVIEW_ENGINE", i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // 根据记录初始化选择
        int curReviewEngine = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                SettingsUtils.getInt("KEY_REVIEW_ENGINE", 1) : SettingsUtils.getInt("KEY_REVIEW_ENGINE", 0);
        // With no stored value the default is 1 below Android M and 0 otherwise. An out-of-range
        // index, such as 2 with a two-entry list, falls back to 0. engine is then set through the
        // listener when the spinner reports the selection.
        engineSpinner.setSelection(curReviewEngine < 0 || curReviewEngine >= engineSpinner.getCount() ? 0 : curReviewEngine);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.review_mode);
        builder.setView(view);
        builder.setCancelable(true);
        // A null listener is passed here and the real one is set after show(). This lets
        // startReview keep the dialog open when launch fails.
        builder.setPositiveButton(R.string.dialog_ok, null);
        // A null listener still lets the cancel button close the dialog.
        builder.setNeutralButton(R.string.dialog_cancel, null);
        reviewDialog = builder.show();

        // 允许对话框中的输入框弹出输入法
        Window window = reviewDialog.getWindow();
        if (window != null) {
            // Without clearing this flag, the input method would not open for text fields in the
            // engine's view.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        reviewDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            startReview(sgfPath, sgf, v);
        });
    }

    /**
     * Builds a config that points at the downloaded file. When launch returns false the dialog
     * stays open so the user can change the engine.
     */
    private void startReview(String sgfPath, SGF sgf, View v) {
        GameConfig gameConfig = new GameConfig();
        gameConfig.mSGFPath = sgfPath;

        if (!engine.launch(gameConfig)) {
            return;
        }

        // A result equal to the localized on-live status opens the live screen, and any other
        // result, including a finished score, opens review.
        if (AQApplication.instance.getString(R.string.status_on_live).equals(sgf.mResult)) {
            LiveActivity.start(getContext(), sgf, gameConfig);
        } else {
            ReviewActivity.startReview(getContext(), sgf, gameConfig);
        }
        reviewDialog.dismiss();
    }

    /**
     * The view parameter is not read; only the stored address is opened.
     */
    private void openWebPage(View v) {
        if (!TextUtils.isEmpty(webPageUrl)) {
            Uri uri = Uri.parse(webPageUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            EventTracker.trackEvent(hostActivity, "3_CLICK_YIKE_WEB_PAGE");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can be called before the fragment's view is created, even once it is
        // attached, when the views used by onRefresh do not exist yet.
        if (getContentView() != null) {
            // The list refreshes only when the fragment becomes visible and is stale: coming back
            // after 90 seconds refreshes it, but after 30 seconds it does not.
            if (isVisibleToUser && System.currentTimeMillis() - lastRefreshTime > 60 * 1000) {
                onRefresh();
            }
        }
    }
}
