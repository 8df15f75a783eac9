/*
 * Shows a paged list of game records fetched by an SgfCrawler chosen from the list type argument,
 * and lets the user open one for AI review. onLazyLoad first shows the cached list for this type
 * and keyword, then calls onRefresh, which fetches page 0, replaces the list and caches it.
 * onLoadMore fetches pageIndex + 1 and appends only records not already shown. Tapping a record
 * reuses its cached SGF object and file when both exist; otherwise it downloads, writes, parses
 * and caches the record. It then opens a dialog for choosing a review engine. Without a keyword a
 * search bar is shown; with one, an ad header is added and the bar is hidden.
 */
package cn.garlavik.aq.module.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.crawler.ContentCallback;
import cn.garlavik.aq.common.crawler.ContentCrawler;
import cn.garlavik.aq.common.crawler.SgfCallback;
import cn.garlavik.aq.common.crawler.SgfCrawler;
import cn.garlavik.aq.common.crawler.gokifu.GokifuCrawler;
import cn.garlavik.aq.common.crawler.qq.QqCrawler;
import cn.garlavik.aq.common.crawler.sina.SinaCrawler;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.core.engine.aq.AQReviewEngine;
import cn.garlavik.aq.core.engine.leela.LeelaReviewPanel;
import cn.garlavik.aq.core.engine.remote.RemoteReviewPanel;
import cn.garlavik.aq.module.advertise.AdBanner;
import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.common.HiddenFeatures;
import cn.garlavik.aq.module.review.ReviewActivity;
import cn.garlavik.aq.module.search.SearchListActivity;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在线SGF
 */
public class OnlineSgfFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListener {

  private SwipeRefreshLayout refreshLayout;

  private RelativeLayout searchLayout;

  private RecyclerViewEx recyclerView;

  private DelegateAdapter<SGF> adapter;

  /**
   * Values 0, 1 and 2 choose the crawler source in onViewCreated. The value is also part of the
   * cache keys and is passed on to searches.
   */
  private int listType;

  /**
   * Empty for the main list and non-empty for a search-results list. hasKeyword uses it to switch
   * between the ad header and the search bar.
   */
  private String keyword;

  /**
   * The last page loaded. It is reset to 0 when a refresh succeeds and raised only when a
   * load-more succeeds, so a failed load-more asks for the same page again.
   */
  private int pageIndex;

  private SgfCrawler crawler;

  /**
   * Holds the record download started by the latest tap, so onDestroyView can cancel it.
   */
  private ContentCrawler crawlerTask;

  private AlertDialog reviewDialog;

  /**
   * Set by the engine spinner's selection listener. startReview and onActivityResult use whichever
   * engine was chosen last.
   */
  private Engine reviewEngine;

  /**
   * Created only when a keyword is present, so every use checks for null except in onLazyLoad,
   * which is guarded by the same hasKeyword test.
   */
  private AdBanner adView;

  /**
   * Type and keyword are stored as arguments so they survive the system recreating the fragment.
   */
  public static OnlineSgfFragment newInstance(int type, String keyword) {
    OnlineSgfFragment fragment = new OnlineSgfFragment();
    Bundle args = new Bundle();
    args.putInt("KEY_TYPE", type);
    args.putString("KEY_WORD", keyword);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_online_sgf, container, false);
  }

  @Override
  public void onViewCreated(View view) {
    // Without arguments the fragment uses list type 0 and an empty keyword, which shows the search
    // bar.
    if (getArguments() != null) {
      listType = getArguments().getInt("KEY_TYPE");
      keyword = getArguments().getString("KEY_WORD");
    } else {
      listType = 0;
      keyword = "";
    }

    // 下拉刷新
    refreshLayout = view.findViewById(R.id.refresh);
    refreshLayout.setOnRefreshListener(this);
    // 搜索栏
    searchLayout = view.findViewById(R.id.search_layout);

    // This must run after keyword is read above, because hasKeyword decides whether the bar is
    // shown.
    initSearchBar();
    // 内容列表
    recyclerView = view.findViewById(R.id.recycler);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // The index passed here counts header rows as well; onItemClick subtracts them.
    recyclerView.setOnItemClickListener((parent, index, v) -> onItemClick(parent, index, v));
    adapter = new DelegateAdapter<SGF>(recyclerView) {
      @NonNull
      @Override
      public ItemDelegate<SGF> resolveDelegate(Object type) {
        // Every row uses the same delegate, whatever type is asked for.
        return new OnlineSgfItemHolder();
      }
    };
    adapter.setLoadMoreListener(this);
    adapter.setAutoLoad(true);
    // Starts in the loading state, because the first content comes from onLazyLoad and then a
    // refresh, not from a load-more.
    adapter.setHasMore(true);
    recyclerView.setAdapter(adapter);

    if (hasKeyword()) {
      // 添加广告
      View adHeader = ViewInflater.inflate(hostActivity, R.layout.vw_ad_header);
      // The banner is created here but is first shown in onLazyLoad.
      adView = new AdBanner(hostActivity, (ViewGroup) adHeader.findViewById(R.id.ad_container), "YOUR_BANNER_ID", "YOUR_ADMOB_BANNER_ID", 6);
      adapter.addHeader(adHeader);
    }

    // 初始化爬虫
    switch (listType) {
      case 0:
        crawler = new SgfCrawler(new GokifuCrawler());
        break;
      case 1:
        crawler = new SgfCrawler(new QqCrawler());
        break;
      case 2:
        crawler = new SgfCrawler(new SinaCrawler());
        break;
    }
  }

  /**
   * Both callbacks post their work to the UI thread and drop it when the activity is gone or
   * destroyed, so no view is touched after teardown.
   */
  @Override
  public void onLoadMore() {
    // 加载更多
    crawler.crawl(pageIndex + 1, keyword, new SgfCallback() {
      @Override
      public void onSuccess(final ArrayList<SGF> list) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isActivityDestroyed()) {
          activity.runOnUiThread(() -> {
            pageIndex++;
            // Records already in the adapter are removed before appending, using SGF equality.
            // Example: if page 2 repeats two games from page 1, only the others are added.
            list.removeAll(adapter.getItems());
            adapter.addItems(list);
            // The loading row is hidden whether or not anything new was added.
            adapter.hideLoadMore();
          });
        }
      }

      @Override
      public void onFailure() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isActivityDestroyed()) {
          // On failure pageIndex is left unchanged, so the next load-more requests the same page.
          activity.runOnUiThread(() -> adapter.hideLoadMore());
        }
      }
    });
  }

  /**
   * The cache is read on a background thread. Back on the UI thread, any non-empty cached list is
   * shown and a refresh starts, so old data stays visible while new data loads. The key joins type
   * and keyword; for example, type 1 with an empty keyword gives "KEY_CACHE_SGF_LIST1".
   */
  @Override
  protected void onLazyLoad() {
    if (hasKeyword()) {
      adView.show();
    }
    // 加载缓存
    new Thread() {
      @Override
      public void run() {
        @SuppressWarnings("unchecked")
        final List<SGF> list = (List<SGF>) CacheManager.getInstance().get(
            "KEY_CACHE_SGF_LIST" + listType + keyword);
        // If the host activity is gone, neither the cached list nor the refresh is applied.
        if (hostActivity != null && !hostActivity.isActivityDestroyed()) {
          hostActivity.runOnUiThread(() -> {
            if (list != null && !list.isEmpty()) {
              adapter.setItems(list);
            }
            // 初始化刷新
            onRefresh();
          });
        }
      }
    }.start();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (reviewEngine != null) {
      reviewEngine.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * The list crawler and any record download are cancelled so that their callbacks do not act on a
   * torn-down view.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (adView != null) {
      adView.onDestroy();
    }
    crawler.cancel();
    if (crawlerTask != null) {
      crawlerTask.cancel();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (adView != null) {
      adView.onPause();
    }
  }

  /**
   * Called from the pull gesture and from onLazyLoad. An empty result keeps both the current list
   * and the cache, so an empty page from the source does not wipe what is shown.
   */
  @Override
  public void onRefresh() {
    refreshLayout.setRefreshing(true);
    crawler.crawl(0, keyword, new SgfCallback() {
      @Override
      public void onSuccess(final ArrayList<SGF> list) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isActivityDestroyed()) {
          activity.runOnUiThread(() -> {
            // pageIndex resets even when the list is empty, so the next load-more asks for page 1.
            pageIndex = 0;
            if (!list.isEmpty()) {
              // 更新列表
              CacheManager.getInstance().put("KEY_CACHE_SGF_LIST" + listType + keyword, list);
              adapter.setItems(list);
            }
            // 停止加载
            refreshLayout.setRefreshing(false);
          });
        }
      }

      @Override
      public void onFailure() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && !activity.isActivityDestroyed()) {
          activity.runOnUiThread(() -> refreshLayout.setRefreshing(false));
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adView != null) {
      adView.onResume();
    }
  }

  /**
   * The row index includes headers. Example: with one ad header, index 3 becomes position 2, the
   * third record. Taps on the header or beyond the last record fall outside 0 to size() - 1 and
   * are ignored.
   */
  private void onItemClick(RecyclerView parent, int index, View v) {
    final int position = index - adapter.getHeaderCount();
    if (position >= 0 && position < adapter.size()) {
      final String url = adapter.getItem(position).mUrl;
      final String listResult = adapter.getItem(position).mResult;
      // The local file name is the URL passed through Uri.encode, which also encodes slashes. Each
      // URL therefore maps to one flat file name in that directory.
      final File sgfFile = new File(StoragePaths.getDirectory(10) + Uri.encode(url));

      SGF sgf = (SGF) CacheManager.getInstance().get("KEY_CACHE_SGF" + url);
      // Both the cached object and the file are required, because the review is launched with the
      // file path. If either is missing, the record is downloaded again.
      if (sgf != null && sgfFile.exists()) {
        showReviewDialog(sgf, sgfFile.getAbsolutePath());
      } else {
        ((BaseActivity) getActivity()).showLoading(R.string.loading);
        // Each download gets a new content crawler, which replaces the previous reference.
        crawlerTask = crawler.newContentCrawler();
        crawlerTask.fetch(url, new ContentCallback() {
          @Override
          public void onSuccess(String content, Object response) {
            try {
              // The text is written using the platform default charset, and the written file, not
              // the string, is then parsed.
              FileUtil.writeFile(sgfFile, new ByteArrayInputStream(content.getBytes()));

              final SGF sgf = SgfParser.parse(sgfFile);
              sgf.mUrl = url;
              // 赛果缺失时，保持与列表中的赛果相同
              if (TextUtils.isEmpty(sgf.mResult) || "暂无结果".equals(sgf.mResult)) {
                // The list's result is taken at click time, so a list changed during the fetch
                // does not give another game's result.
                sgf.mResult = listResult;
              }
              // 缓存SGF对象
              CacheManager.getInstance().put("KEY_CACHE_SGF" + url, sgf);
              BaseActivity activity = (BaseActivity) getActivity();
              if (activity != null && !activity.isActivityDestroyed()) {
                // Writing, parsing and caching happen on the callback's thread; only the dialog is
                // shown on the UI thread.
                activity.runOnUiThread(() -> showSgf(sgf, sgfFile));
              }
            } catch (Exception e) {
              e.printStackTrace();
              // A page that is no record closes the loading dialog as a failed download does
              onFailure();
            }
          }

          @Override
          public void onFailure() {
            // Reached both for a failed download and for a write or parse error from onSuccess, so
            // the loading dialog is closed in both cases.
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null && !activity.isActivityDestroyed()) {
              activity.runOnUiThread(() -> showLoadError());
            }
          }

          // These helpers cast getActivity without a null check. They run only from runOnUiThread,
          // after the activity was found alive.
          private void showSgf(SGF sgf, File sgfFile) {
            ((BaseActivity) getActivity()).hideLoading();  //关闭进度条
            showReviewDialog(sgf, sgfFile.getAbsolutePath());
          }

          private void showLoadError() {
            ((BaseActivity) getActivity()).hideLoading();  //关闭进度条
            ToastUtil.showResource(R.string.load_sgf_error);
          }
        });
      }
    }
  }

  /**
   * Each spinner selection creates a new Engine, puts its settings panel into engine_container in
   * place of the previous one, and saves the position under KEY_REVIEW_ENGINE as the next default.
   */
  private void showReviewDialog(SGF sgf, String path) {
    EventTracker.trackEvent(getContext(), "3_ONLINE_SGF_REVIEW");
    // 显示选择引擎的弹窗
    View view = ViewInflater.inflate(getContext(), R.layout.dialog_start_review);
    Spinner engineSpinner = view.findViewById(R.id.engine);
    // When the SSH hidden feature is on, the spinner's entries come from engine_analyse_ssh;
    // otherwise the layout's own entries stay.
    if (HiddenFeatures.isSshOn()) {
      String[] strings = getResources().getStringArray(R.array.engine_analyse_ssh);
      ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
          android.R.layout.simple_spinner_item, strings);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      engineSpinner.setAdapter(adapter);
    }
    ViewGroup engineContainer = view.findViewById(R.id.engine_container);
    engineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the Leela panel and position 1 the AQ engine; any other position uses the
        // remote panel.
        if (position == 0) {
          reviewEngine = new LeelaReviewPanel((BaseActivity) getActivity(), OnlineSgfFragment.this);
        } else if (position == 1) {
          reviewEngine = new AQReviewEngine(getActivity());
        } else {
          reviewEngine = new RemoteReviewPanel(hostActivity);
        }
        engineContainer.removeAllViews();
        engineContainer.addView(reviewEngine.createView(true));
        SettingsUtils.putInt("KEY_REVIEW_ENGINE", position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // With nothing saved, the default choice is 1 below API 23 and 0 from API 23 on.
    int defaultEngine = android.os.Build.VERSION.SDK_INT < 23 ?
        SettingsUtils.getInt("KEY_REVIEW_ENGINE", 1) :
        SettingsUtils.getInt("KEY_REVIEW_ENGINE", 0);
    // A saved position that is outside the current entries, for example one saved while a longer
    // list was shown, falls back to 0.
    if (defaultEngine < 0 || defaultEngine >= engineSpinner.getCount()) defaultEngine = 0;
    engineSpinner.setSelection(defaultEngine);

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(R.string.review_mode);
    builder.setView(view);
    builder.setCancelable(true);
    // A null listener is set here and the real one is attached after show(). That way the dialog
    // stays open when launch rejects the config.
    builder.setPositiveButton(R.string.dialog_ok, null);
    builder.setNeutralButton(R.string.dialog_cancel, null);

    reviewDialog = builder.show();
    Window window = reviewDialog.getWindow();
    if (window != null) {
      // 允许对话框中的输入框弹出输入法
      window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    reviewDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> startReview(path, sgf, v));
  }

  /**
   * If launch rejects the config, the dialog stays open for the user to change the engine
   * settings. Otherwise the review starts with the local SGF path and the dialog closes.
   */
  private void startReview(String path, SGF sgf, View view) {
    // 开始AI研究
    GameConfig config = new GameConfig();
    config.mSGFPath = path;
    if (reviewEngine.launch(config)) {
      ReviewActivity.startReview(getContext(), sgf, config);
      reviewDialog.dismiss();
    }
  }

  /**
   * 执行搜索
   */
  private void performSearch(EditText editText) {
    // Empty input is ignored. The event is logged before the hidden-code check, so hidden codes
    // are tracked too, as type and text joined by a colon, for example "2:abc".
    Editable text = editText.getText();
    if (!TextUtils.isEmpty(text)) {
      // 数据统计:搜索人数
      Map<String, String> map = new HashMap<>();
      map.put("Keyword", String.valueOf(listType) + ":" + text.toString());
      EventTracker.trackEventWithProps(hostActivity, "3_SEARCH", map);

      // Text accepted as a hidden code is consumed: the box is cleared and no result page opens.
      if (HiddenFeatures.handleHiddenCode(text.toString())) {
        editText.setText("");
        return;
      }
      // 进入列表页
      SearchListActivity.start(hostActivity, listType, text.toString());
      // The box is cleared after the result page opens, so it is empty when the user comes back.
      editText.setText("");
    }
  }

  private void onSearchClick(EditText editText, View v) {
    // 点击搜索
    performSearch(editText);
  }

  private boolean onEditorAction(EditText editText, TextView v, int actionId, KeyEvent event) {
    // Only the keyboard's search action is handled. Returning false for other actions lets their
    // default handling run.
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      // 点击键盘搜索键
      performSearch(editText);
      return true;
    }
    return false;
  }

  private void initSearchBar() {
    if (hasKeyword()) {
      // 隐藏搜索框
      searchLayout.setVisibility(View.GONE);
    } else {
      searchLayout.setVisibility(View.VISIBLE);
      // 初始化搜索框
      EditText editText = searchLayout.findViewById(R.id.search_edit);
      editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(editText, v, actionId, event));
      searchLayout.findViewById(R.id.search).setOnClickListener(v -> onSearchClick(editText, v));
    }
  }

  private boolean hasKeyword() {
    // A null keyword and an empty keyword both count as none.
    return !TextUtils.isEmpty(keyword);
  }
}
