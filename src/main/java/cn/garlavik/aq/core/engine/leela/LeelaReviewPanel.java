/*
 * Builds the settings view for reviewing a game with Leela and starts an analysis engine from it.
 * The flow matches the play panel with fewer settings. The weight and thread count are restored
 * from the cached KEY_LEELA_REVIEW_CONFIG or from LeelaConfig defaults. The weight picker returns
 * through onActivityResult with request code 20002, and launch fills one LeelaConfig that it
 * stores as gameConfig.mAnalyseConfig. launch then registers a LeelaHawkEyeGtpClient with
 * AQEngineStarter and caches the GameConfig. createView must run before launch, because launch
 * reads the thread bar.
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
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.SeekChangeListener;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.util.CpuUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

/**
 * Settings panel for reviewing a game with Leela.
 */
public class LeelaReviewPanel implements Engine {

    private BaseActivity activity;

    private Fragment fragment;

    /**
     * Reused by every launch call; its defaults seed the view when nothing is cached.
     */
    private LeelaConfig config = new LeelaConfig();

    /**
     * Selected weight file; launch refuses to start while this is null or empty.
     */
    private String weightPath;

    private TextView weightPathView;

    private IndicatorSeekBar threadSeekBar;

    private TextView weightHelpView;

    private TextView threadHelpView;

    private TextView advancedView;

    private LinearLayout advancedLayout;

    /**
     * fragment may be null; chooseWeight then starts the weight picker from the activity.
     */
    public LeelaReviewPanel(BaseActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public View createView(boolean isBlack) {
        View rootView = ViewInflater.inflate(activity, R.layout.vw_leela_review);

        final TextView threadValueView = rootView.findViewById(R.id.thread_value);
        threadSeekBar = rootView.findViewById(R.id.thread);
        // The thread count is capped at 8 or the core count, whichever is smaller: 4 cores give a
        // maximum of 4.
        threadSeekBar.setMax(Math.min(8, CpuUtil.getCoreCount()));
        // Keeps the number label in step with the bar while it is dragged.
        threadSeekBar.setOnSeekChangeListener(new SeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                threadValueView.setText(String.valueOf(seekParams.progress));
            }
        });
        weightPathView = rootView.findViewById(R.id.weight_path);
        rootView.findViewById(R.id.change).setOnClickListener(this::chooseWeight);

        weightHelpView = rootView.findViewById(R.id.weight_help);
        weightHelpView.setOnClickListener(this::showWeightHelp);
        threadHelpView = rootView.findViewById(R.id.thread_help);
        threadHelpView.setOnClickListener(this::showThreadHelp);

        advancedView = rootView.findViewById(R.id.advanced);
        advancedView.setOnClickListener(this::toggleAdvanced);
        advancedLayout = rootView.findViewById(R.id.advanced_layout);

        // A cached config from an earlier launch takes precedence over the LeelaConfig defaults.
        GameConfig config = (GameConfig) CacheManager.getInstance().get("KEY_LEELA_REVIEW_CONFIG");
        if (config != null) {
            LeelaConfig leelaConfig = (LeelaConfig) config.mAnalyseConfig;
            // When the cached GameConfig has no analyse config, the view returns early. weightPath
            // stays null, so launch refuses until a weight is picked, and the thread label is left
            // unset.
            if (leelaConfig == null) {
                return rootView;
            }
            weightPath = leelaConfig.mWeight;
            weightPathView.setText(weightPath);
            threadSeekBar.setProgress(leelaConfig.mThread);
        } else {
            weightPath = this.config.mWeight;
            if (!TextUtils.isEmpty(weightPath)) {
                weightPathView.setText(weightPath);
            }
            // Default threads are also capped at half the cores: a default of 4 on 6 cores gives
            // 3.
            threadSeekBar.setProgress(Math.min(this.config.mThread, CpuUtil.getCoreCount() / 2));
        }
        // Syncs the label with the restored or default progress, because setProgress here does not
        // go through the seeking callback.
        threadValueView.setText(String.valueOf(threadSeekBar.getProgress()));

        return rootView;
    }

    /**
     * Request code 20002 must match the one onActivityResult checks; the play panel uses 20003.
     */
    private void chooseWeight(View view) {
        if (fragment == null) {
            LeelaWeightActivity.start(activity, 20002);
        } else {
            LeelaWeightActivity.start(fragment, 20002);
        }
    }

    private void showWeightHelp(View view) {
        activity.showMessageDialog(R.string.weight, R.string.weight_help, R.string.dialog_ok);
    }

    private void showThreadHelp(View view) {
        activity.showMessageDialog(R.string.thread, R.string.thread_help, R.string.dialog_ok);
    }

    private void toggleAdvanced(View view) {
        if (advancedLayout.getVisibility() == View.VISIBLE) {
            advancedLayout.setVisibility(View.GONE);
        } else {
            advancedLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results leave weightPath unchanged. The view may be
        // null if createView has not run, but the path is still kept for launch.
        if (requestCode == 20002) {
            if (resultCode == Activity.RESULT_OK) {
                weightPath = data.getStringExtra("KEY_WEIGHT_PATH");
                if (weightPathView != null) {
                    weightPathView.setText(weightPath);
                }
            }
        }
    }

    @Override
    public boolean launch(GameConfig gameConfig) {
        // The checks run in order, and each failure shows a toast and returns false before
        // gameConfig is changed.
        if (!CpuUtil.isSupported()) {
            ToastUtil.showResource(R.string.invalid_cpu);
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ToastUtil.showResource(R.string.invalid_version);
            return false;
        }
        if (TextUtils.isEmpty(weightPath)) {
            ToastUtil.showResource(R.string.weight_not_selected);
            return false;
        }

        // Playouts are always 0 for review, since this panel has no playout field.
        config.mPo = 0;
        config.mWeight = weightPath;
        config.mThread = threadSeekBar.getProgress();
        config.mSGFPath = gameConfig.mSGFPath;
        // The same LeelaConfig object is stored each time, so a later launch on this panel changes
        // the one held here.
        gameConfig.mAnalyseConfig = config;

        LeelaHawkEyeGtpClient engine = new LeelaHawkEyeGtpClient(activity, config);
        // Registered under config, the same object stored in gameConfig.
        AQEngineStarter.putEngine(config, engine);

        // Cached so that the next createView restores the weight and thread count.
        CacheManager.getInstance().put("KEY_LEELA_REVIEW_CONFIG", gameConfig);

        // Records the weight in the picker history.
        LeelaWeightHolder.getInstance().addHistory(weightPath);

        return true;
    }
}
