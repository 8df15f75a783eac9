/*
 * Lists the hawk-eye review tasks held by HawkEyeTaskManager and starts an engine analysis for any
 * of them. A game passed in the start intent, or picked through the system file chooser, is parsed
 * and added as a new task. Tapping a task opens a dialog whose spinner builds an Engine option
 * view. Pressing Start creates the task's analyser and hooks listeners that advance the task move
 * by move and refresh its row. Rows sit after one ad header, so every row refresh adds the header
 * count to the task index.
 */
package cn.garlavik.aq.module.hawkeye;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.core.engine.AnalyseListener;
import cn.garlavik.aq.core.engine.AnalyseMoveListener;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.core.engine.aq.HawkEyeSetup;
import cn.garlavik.aq.core.engine.leela.LeelaHawkEyeOptionView;
import cn.garlavik.aq.core.engine.remote.RemoteHawkEyePanel;
import cn.garlavik.aq.module.advertise.AdBanner;
import cn.garlavik.aq.module.common.HiddenFeatures;
import cn.garlavik.aq.util.SettingsUtils;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.adapter.DelegateAdapter;
import cn.garlavik.lib.base.adapter.ItemDelegate;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.UriUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;
import cn.garlavik.lib.base.view.RecyclerViewEx;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.lib.sgf.SGFException;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * onTasksChanged may arrive on any thread, so it posts the adapter update to the UI thread instead
 * of touching the list directly.
 */
public class HawkEyeListActivity extends BaseActivity implements HawkEyeTaskManager.OnTasksChangedListener {

    /**
     * Holds the game from the start intent; it is read only in onCreate, where it becomes a task.
     */
    private SGF sgf;

    // 引擎
    private Engine engine;

    /**
     * Its items come from the manager's task list, with the ad header placed before them, so task
     * i is at adapter position i + getHeaderCount().
     */
    private DelegateAdapter<HawkEyeTask> taskAdapter;

    /**
     * Holds the open start dialog, which startAnalysis dismisses only after the engine launches.
     */
    private AlertDialog startDialog;

    private RecyclerViewEx recyclerView;

    private AdBanner adBanner;

    /**
     * onCreate reads the game back from the same KEY_SGF extra with getSerializableExtra and adds
     * it as a task.
     */
    public static void start(Context context, SGF sgf) {
        Intent intent = new Intent(context, HawkEyeListActivity.class);
        intent.putExtra("KEY_SGF", sgf);
        context.startActivity(intent);
    }

    /**
     * Landscape sets FLAG_FULLSCREEN and portrait clears it; any other orientation value leaves
     * the window flags as they are.
     */
    private void updateFullscreen(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(params);
        }
    }

    private void updateView() {
        taskAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTasksChanged() {
        // notifyDataSetChanged must run on the main thread.
        runOnUiThread(this::updateView);
    }

    /**
     * Each spinner selection replaces the shared engine field with a new option view and saves the
     * index, so options entered in a previously selected engine view are dropped.
     */
    private void showStartDialog(final HawkEyeTask task) {
        final View root = ViewInflater.inflate(this, R.layout.dialog_start_hawk_eye);

        Spinner engineSpinner = root.findViewById(R.id.engine);
        // With the hidden SSH feature on, the spinner gets the SSH entry list; otherwise it keeps
        // the entries defined in the layout.
        if (HiddenFeatures.isSshOn()) {
            String[] spinnerItems = getResources().getStringArray(R.array.engine_analyse_ssh);
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerItems);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            engineSpinner.setAdapter(spinnerAdapter);
        }

        ViewGroup engineContainer = root.findViewById(R.id.engine_container);
        engineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the Leela option view, 1 is HawkEyeSetup, and every higher
                // position is the remote panel.
                if (position == 0) {
                    engine = new LeelaHawkEyeOptionView(HawkEyeListActivity.this, null);
                } else if (position == 1) {
                    engine = new HawkEyeSetup(HawkEyeListActivity.this);
                } else {
                    engine = new RemoteHawkEyePanel(HawkEyeListActivity.this);
                }
                // The container is cleared first so it only ever shows the option view of the
                // current engine.
                engineContainer.removeAllViews();
                engineContainer.addView(engine.createView(true));
                SettingsUtils.putInt("KEY_HAWK_EYE_ENGINE", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // 默认引擎随系统版本不同
        int engineIndex;
        // Below Android 6.0 (API 23) the default index is 1, from API 23 on it is 0; a saved
        // choice overrides either default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            engineIndex = SettingsUtils.getInt("KEY_HAWK_EYE_ENGINE", 1);
        } else {
            engineIndex = SettingsUtils.getInt("KEY_HAWK_EYE_ENGINE", 0);
        }
        // A saved index outside the spinner's current item count resets to 0, for example one
        // saved from a longer entry list.
        if (engineIndex < 0 || engineIndex >= engineSpinner.getCount()) {
            engineIndex = 0;
        }
        engineSpinner.setSelection(engineIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hawk_eye);
        builder.setView(root);
        builder.setCancelable(true);
        // The positive button gets its listener after show() instead of here, so a failed
        // launch leaves the dialog open instead of closing it automatically.
        builder.setPositiveButton(R.string.start, null);
        builder.setNeutralButton(R.string.dialog_cancel, null);

        startDialog = builder.show();

        // Clearing FLAG_ALT_FOCUSABLE_IM lets text fields in the engine option views raise the
        // soft keyboard inside the dialog.
        Window window = startDialog.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        // getButton returns the button only once the dialog has been shown, which is why this hook
        // comes after builder.show().
        startDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> startAnalysis(task, v));
    }

    /**
     * Applies the chosen engine's options, attaches an analyser to the task and starts it. Returns
     * early with the dialog still open when launch rejects the input.
     */
    private void startAnalysis(final HawkEyeTask task, final View v) {
        // engine.launch receives this config; its mAnalyseConfig and mAnalyseTimePerMove are read
        // after a successful launch.
        final HawkEyeConfig config = new HawkEyeConfig();
        // If no spinner selection has fired yet, this falls back to the Leela option view, the
        // same engine as position 0.
        if (engine == null) {
            engine = new LeelaHawkEyeOptionView(this, null);
        }
        if (!engine.launch(config)) {
            return;
        }

        // The analyser is kept on the task, where startAnalyse, next and the pause, resume and
        // stop wrappers use it.
        task.mAnalyser = AQEngineStarter.getEngine(config.mAnalyseConfig);
        // onOpen starts the move-by-move run with the configured seconds per move. onClose stops
        // and destroys the analyser, then refreshes the row and shows the connect-failure message.
        task.mAnalyser.addClientListener(new AnalyseListener() {
            @Override
            public void onOpen(GtpEngine engine) {
                task.startAnalyse(config.mAnalyseTimePerMove);
            }

            @Override
            public void onClose(GtpEngine engine) {
                task.stopAnalyse();
                task.destroyAnalyser();

                // The task's position is looked up on the callback thread; the row refresh and the
                // dialog then run on the UI thread.
                final int index = taskAdapter.getItems().indexOf(task);
                runOnUiThread(() -> onConnectFailed(index));
            }

            private void onConnectFailed(int index) {
                refreshItem(index);
                showMessageDialog(AppInfo.getAppName(), getString(R.string.analyser_connect_fail), getString(R.string.dialog_ok));
            }
        });
        // Inserted at the head of the analyser's listener list, ahead of any listeners it already
        // holds.
        task.mAnalyser.insertListener(0, new AnalyseMoveListener() {
            // Wall-clock start of the current move. It is reset on start, on resume and after each
            // call to next, so a resumed move gets its full time again.
            private long startTime;

            @Override
            public void onAnalyseStart() {
                startTime = System.currentTimeMillis();

                final int index = taskAdapter.getItems().indexOf(task);
                runOnUiThread(() -> refreshStart(index));
            }

            private void refreshStart(int index) {
                refreshItem(index);
            }

            @Override
            public void onMoveParsed() {
                // Seconds are compared with milliseconds, e.g. 5 s per move waits for 5000 ms
                // since start, resume or the last move played, so each move gets its time.
                if (System.currentTimeMillis() - startTime >= config.mAnalyseTimePerMove * 1000) {
                    // next may record and play the move, skip a move that already has results, or
                    // change nothing while the engine has no suggestions yet. In every case the
                    // timer restarts and the row is refreshed.
                    task.next();
                    startTime = System.currentTimeMillis();

                    final int index = taskAdapter.getItems().indexOf(task);
                    runOnUiThread(() -> refreshMove(index));
                }
            }

            private void refreshMove(int index) {
                refreshItem(index);
            }

            @Override
            public void onAnalyseResume() {
                startTime = System.currentTimeMillis();

                final int index = taskAdapter.getItems().indexOf(task);
                runOnUiThread(() -> refreshResume(index));
            }

            private void refreshResume(int index) {
                refreshItem(index);
            }

            @Override
            public void onAnalysePause() {
                final int index = taskAdapter.getItems().indexOf(task);
                runOnUiThread(() -> refreshPause(index));
            }

            private void refreshPause(int index) {
                refreshItem(index);
            }

            @Override
            public void onAnalyseStop() {
                // The row is refreshed, then every task is saved, so the results that next wrote
                // into each SGF are kept.
                final int index = taskAdapter.getItems().indexOf(task);
                runOnUiThread(() -> refreshFinish(index));

                HawkEyeTaskManager.getInstance().saveTasks();
            }

            private void refreshFinish(int index) {
                refreshItem(index);
            }
        });
        // The listener is added before the analyser starts the engine, so the connection callback
        // is not missed.
        task.mAnalyser.startAnalyser();

        // Redraws all rows so this task shows its new analyser; the dialog is closed only on this
        // success path.
        taskAdapter.notifyDataSetChanged();
        startDialog.dismiss();
    }

    /**
     * Turns a task index into an adapter position by skipping the headers; for example, task 2
     * with one ad header is position 3.
     */
    private void refreshItem(int position) {
        taskAdapter.notifyItemChanged(position + taskAdapter.getHeaderCount());
    }

    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.hawk_eye);

        recyclerView = findViewById(R.id.recycler);
        // Change animations are turned off so the frequent notifyItemChanged calls during analysis
        // redraw rows without a cross-fade.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Every item is given a HawkEyeTaskViewHolder whose start action opens showStartDialog for
        // that task.
        taskAdapter = new DelegateAdapter<HawkEyeTask>(recyclerView, false) {
            @Override
            protected List<HawkEyeTask> createItems() {
                return HawkEyeTaskManager.getInstance().getTasks();
            }

            @NonNull
            @Override
            public ItemDelegate<HawkEyeTask> resolveDelegate(Object item) {
                return new HawkEyeTaskViewHolder(HawkEyeListActivity.this, HawkEyeListActivity.this::showStartDialog);
            }
        };
        recyclerView.setAdapter(taskAdapter);

        // The ad sits in a list header, so it scrolls with the tasks; onPause, onResume and
        // onDestroy forward the lifecycle to the banner.
        View headerAdView = ViewInflater.inflate(this, R.layout.vw_ad_header);
        adBanner = new AdBanner(this, (ViewGroup) headerAdView.findViewById(R.id.ad_container), "YOUR_AD_APP_ID", "ca-app-pub-0000000000000000/0000000000", 4);
        adBanner.show();
        taskAdapter.addHeader(headerAdView);

        // Applies the current orientation once at startup, since onConfigurationChanged only
        // reports later changes.
        updateFullscreen(getResources().getConfiguration());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The selected engine sees every result first, for its own requests; request 1005 is the
        // SGF chooser started from the menu.
        if (engine != null) {
            engine.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 1005) {
            if (resultCode == RESULT_OK) {
                String path = null;
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                    if (uri != null) {
                        // The content Uri is turned into a file path; a null Uri or an empty path
                        // shows the load error and reports the Uri as an error.
                        path = UriUtil.getFilePath(this, uri);
                    }
                }
                if (TextUtils.isEmpty(path)) {
                    ToastUtil.showResource(R.string.load_sgf_error);
                    MobclickAgent.reportError(BaseApplication.instance, "Uri parse failed:" + uri);
                } else {
                    SGF sgf = null;
                    // A read or parse failure is only printed; sgf stays null and no task is
                    // added.
                    try {
                        sgf = SgfParser.parse(new File(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SGFException e) {
                        e.printStackTrace();
                    }
                    if (sgf != null) {
                        // A new task starts at mAnalysingIndex -1, meaning no move has been
                        // analysed yet.
                        HawkEyeTask task = new HawkEyeTask();
                        task.mSGF = sgf;
                        HawkEyeTaskManager.getInstance().addTask(task);
                    }
                }
            } else {
                // RESULT_CANCELED shows the cancel message; any other non-OK code shows the load
                // error.
                ToastUtil.showResource(resultCode == RESULT_CANCELED ? R.string.load_sgf_cancel : R.string.load_sgf_error);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateFullscreen(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hawk_eye_list);

        sgf = (SGF) getIntent().getSerializableExtra("KEY_SGF");
        // A game passed through start() is added as a task before the list views are built.
        if (sgf != null) {
            HawkEyeTask task = new HawkEyeTask();
            task.mSGF = sgf;
            HawkEyeTaskManager.getInstance().addTask(task);
        }

        initViews();

        // The listener is registered after initViews, so onTasksChanged never runs while
        // taskAdapter is still null.
        HawkEyeTaskManager.getInstance().setListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hawk_eye_list_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adBanner.onDestroy();
        HawkEyeTaskManager.getInstance().release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_load_sgf) {
            Intent intent;
            try {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, getTitle()), 1005);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        adBanner.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adBanner.onResume();
    }
}
