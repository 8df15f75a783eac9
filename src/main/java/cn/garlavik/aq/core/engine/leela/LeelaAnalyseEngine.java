/*
 * Builds the settings panel for the Leela analysis engine and starts that engine from it.
 * createView inflates the panel and wires its controls: a thread bar capped at min(8, core count),
 * a weight path with a button that opens the weight picker under request code 20001, two help
 * dialogs and a toggle for the advanced section. It restores values from the GameConfig cached
 * under "KEY_LEELA_ANALYSIS_CONFIG", or from LeelaConfig defaults when nothing is cached.
 * onActivityResult takes the picked weight path. launch checks the device, fills the config,
 * registers a new LeelaHawkEyeGtpClient and caches the game config for the next createView.
 */
package cn.garlavik.aq.core.engine.leela;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.leela.LeelaWeightActivity;
import cn.garlavik.aq.module.leela.LeelaWeightHolder;
import cn.garlavik.aq.resources.R;
import cn.garlavik.aq.util.SeekChangeListener;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.util.CpuUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

/**
 * AI分析引擎
 */
public class LeelaAnalyseEngine implements Engine {

    /**
     * Host activity, used to inflate the panel, show help dialogs, open the weight picker and
     * build the GTP client.
     */
    private BaseActivity activity;
    /**
     * When null the weight picker is started from the activity; otherwise it is started from the
     * fragment, so the result comes back through the fragment.
     */
    private Fragment fragment;

    /**
     * Reused across launches; when nothing is cached its defaults (default weight file, 4 threads)
     * seed the panel.
     */
    private LeelaConfig config = new LeelaConfig();

    private TextView weightPathView;
    private IndicatorSeekBar threadSeekBar;
    private TextView weightHelpView;
    private TextView threadHelpView;
    private TextView advancedView;
    private LinearLayout advancedLayout;

    /**
     * Chosen weight file path, set in createView or from the picker result; launch refuses to
     * start while it is empty.
     */
    private String weightPath;

    public LeelaAnalyseEngine(BaseActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE.
     */
    private void toggleAdvanced(View view) {
        if (advancedLayout.getVisibility() == View.VISIBLE) {
            advancedLayout.setVisibility(View.GONE);
        } else {
            advancedLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showThreadHelp(View view) {
        activity.showMessageDialog(R.string.thread, R.string.thread_help, R.string.dialog_ok);
    }

    private void showWeightHelp(View view) {
        activity.showMessageDialog(R.string.weight, R.string.weight_help, R.string.dialog_ok);
    }

    /**
     * The request code 20001 must match the one onActivityResult checks, or the picked path is
     * ignored.
     */
    private void changeWeight(View view) {
        if(fragment==null){
            LeelaWeightActivity.start(activity,20001);
        }else{
            LeelaWeightActivity.start(fragment,20001);
        }

    }

    @Override
    public View createView(boolean isBlack) {
        View view = ViewInflater.inflate(activity, R.layout.vw_leela_analyse);

        TextView threadValueView = view.findViewById(R.id.thread_value);
        threadSeekBar = view.findViewById(R.id.thread);
        // Caps the bar at eight threads or the core count, whichever is lower: 6 cores gives 6, 12
        // cores gives 8.
        threadSeekBar.setMax(Math.min(8, CpuUtil.getCoreCount()));
        threadSeekBar.setOnSeekChangeListener(new SeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Keeps the number label in step with the bar while it is dragged.
                threadValueView.setText(String.valueOf(seekParams.progress));
            }
        });
        weightPathView = view.findViewById(R.id.weight_path);
        view.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeWeight(view);
            }
        });
        weightHelpView = view.findViewById(R.id.weight_help);
        weightHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWeightHelp(view);
            }
        });
        threadHelpView = view.findViewById(R.id.thread_help);
        threadHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showThreadHelp(view);
            }
        });
        advancedView = view.findViewById(R.id.advanced);
        advancedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAdvanced(view);
            }
        });
        advancedLayout = view.findViewById(R.id.advanced_layout);

        // Written by launch, so a second opening of the panel shows the settings of the last
        // successful launch.
        GameConfig gameConfig = (GameConfig) CacheManager.getInstance().get("KEY_LEELA_ANALYSIS_CONFIG");
        if (gameConfig != null) {
            LeelaConfig config = (LeelaConfig) gameConfig.mAnalyseConfig;
            // With no analysis config attached, it returns before the label text is set, and
            // weightPath keeps whatever value it already held.
            if (config == null) {
                return view;
            }
            weightPath = config.mWeight;
            weightPathView.setText(weightPath);
            threadSeekBar.setProgress(config.mThread);
        } else {
            weightPath = this.config.mWeight;
            if (!TextUtils.isEmpty(weightPath)) {
                weightPathView.setText(weightPath);
            }
            // Default threads are min(configured, half the cores): 4 configured on 6 cores gives
            // 3, on 8 cores gives 4; integer division gives 0 on a single core.
            threadSeekBar.setProgress(Math.min(this.config.mThread, CpuUtil.getCoreCount() / 2));
        }
        // Runs after either branch, so the label shows the restored or default progress.
        threadValueView.setText(String.valueOf(threadSeekBar.getProgress()));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result is read; a cancelled pick leaves weightPath unchanged.
        // The null check covers a result that arrives before createView has built the panel.
        if (requestCode == 20001 && resultCode == Activity.RESULT_OK) {
            weightPath = data.getStringExtra("KEY_WEIGHT_PATH");
            if (weightPathView != null) {
                weightPathView.setText(weightPath);
            }
        }
    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        // Holds the message for whichever check fails; it is shown once at the end, and launch
        // returns false.
        int tips;
        if (!CpuUtil.isSupported()) {
            tips = R.string.invalid_cpu;
        } else {
            // Requires API level 23 (Android 6.0) or later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // 安卓6.0以下暂不支持分析
                tips = R.string.invalid_version;
            } else {
                if (!TextUtils.isEmpty(weightPath)) {
                    // po is set to 0 for analysis, unlike the default of 1600.
                    config.mPo = 0;
                    config.mWeight = weightPath;
                    // Reads the bar directly, so createView must have run before launch.
                    config.mThread = threadSeekBar.getProgress();
                    config.mSGFPath = gameConfig.mSGFPath;
                    // Attaching the config here is what lets the cached GameConfig restore these
                    // values in the next createView.
                    gameConfig.mAnalyseConfig = config;
                    LeelaHawkEyeGtpClient client = new LeelaHawkEyeGtpClient(activity, config);
                    AQEngineStarter.putEngine(config, client);
                    // The cache and the weight history are updated only after the engine is
                    // registered, so failed launches leave both untouched.
                    CacheManager.getInstance().put("KEY_LEELA_ANALYSIS_CONFIG", gameConfig);
                    LeelaWeightHolder.getInstance().addHistory(weightPath);
                    return true;
                } else {
                    tips = R.string.weight_not_selected;
                }
            }
        }
        ToastUtil.showResource(tips);
        return false;
    }

}
