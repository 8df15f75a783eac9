/*
 * Builds the settings view for a game where Leela plays the side the human does not, and turns
 * those settings into a running engine. createView restores the last launched GameConfig from the
 * cache, or falls back to LeelaConfig defaults. Choosing a weight goes through
 * LeelaWeightActivity, and the result comes back via onActivityResult. launch validates the device
 * and the weight, copies the widget values into the reused LeelaConfig, wires a LeelaProgram to a
 * LeelaOutputParser, registers it and caches the GameConfig for the next createView. createView
 * must run before launch, because launch reads its widgets.
 */
package cn.garlavik.aq.core.engine.leela;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.garlavik.aq.core.engine.AQEngineLauncher;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.core.engine.aq.AQFileHelper;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.leela.LeelaWeightActivity;
import cn.garlavik.aq.module.leela.LeelaWeightHolder;
import cn.garlavik.aq.module.weights.PolicyWeightsModule;
import cn.garlavik.aq.module.weights.ValueWeightsModule;
import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.SeekChangeListener;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.task.TaskManager;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.base.util.CpuUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;
import cn.garlavik.lib.gtp.GtpEngine;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

/**
 * Settings panel for playing against Leela.
 */
public class LeelaPlayPanel implements Engine {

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

    private PlusMinusEditText timeEdit;

    private PlusMinusEditText poEdit;

    private TextView weightHelpView;

    private TextView threadHelpView;

    private TextView poHelpView;

    /**
     * Stays checked only when AQFileHelper reports a valid cache; see onLadderPatchChecked.
     */
    private CheckBox ladderPatchBox;

    private TextView advancedView;

    private LinearLayout advancedLayout;

    /**
     * fragment may be null; chooseWeight then starts the weight picker from the activity.
     */
    public LeelaPlayPanel(BaseActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public View createView(boolean isBlack) {
        View rootView = ViewInflater.inflate(activity, R.layout.vw_leela_play);

        final TextView threadValueView = rootView.findViewById(R.id.thread_value);
        threadSeekBar = rootView.findViewById(R.id.thread);
        // The thread count is capped at 8 or the core count, whichever is smaller: 6 cores give a
        // maximum of 6, and 12 cores give 8.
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
        timeEdit = rootView.findViewById(R.id.time_edit);
        poEdit = rootView.findViewById(R.id.po_edit);

        weightHelpView = rootView.findViewById(R.id.weight_help);
        weightHelpView.setOnClickListener(this::showWeightHelp);
        threadHelpView = rootView.findViewById(R.id.thread_help);
        threadHelpView.setOnClickListener(this::showThreadHelp);
        poHelpView = rootView.findViewById(R.id.po_help);
        poHelpView.setOnClickListener(this::showPoHelp);

        ladderPatchBox = rootView.findViewById(R.id.ladder_patch);
        ladderPatchBox.setOnCheckedChangeListener(this::onLadderPatchChecked);

        advancedView = rootView.findViewById(R.id.advanced);
        advancedView.setOnClickListener(this::toggleAdvanced);
        advancedLayout = rootView.findViewById(R.id.advanced_layout);

        // A cached config from an earlier launch() takes precedence over LeelaConfig defaults, so
        // the panel reopens with the last settings used.
        GameConfig config = (GameConfig) CacheManager.getInstance().get("KEY_LEELA_PLAY_CONFIG");
        if (config != null) {
            // The engine plays the colour the human does not, so when the human plays black this
            // reads the white config.
            LeelaConfig leelaConfig = (LeelaConfig) (config.mIsHumanBlack ? config.mWhiteConfig : config.mBlackConfig);
            if (leelaConfig != null) {
                weightPath = leelaConfig.mWeight;
                weightPathView.setText(weightPath);
                threadSeekBar.setProgress(leelaConfig.mThread);
                threadValueView.setText(String.valueOf(threadSeekBar.getProgress()));
                poEdit.setNumber(leelaConfig.mPo);
                ladderPatchBox.setChecked(leelaConfig.mLadderPatch);
            }
            // The time is restored even when no Leela config was stored for that side.
            timeEdit.setNumber(config.mIsHumanBlack ? config.mWhiteTime : config.mBlackTime);
        } else {
            weightPath = this.config.mWeight;
            if (!TextUtils.isEmpty(weightPath)) {
                weightPathView.setText(weightPath);
            }
            // Default threads are also capped at half the cores: a default of 4 on 6 cores gives
            // 3.
            threadSeekBar.setProgress(Math.min(this.config.mThread, CpuUtil.getCoreCount() / 2));
            threadValueView.setText(String.valueOf(threadSeekBar.getProgress()));
            poEdit.setNumber(this.config.mPo);
        }

        return rootView;
    }

    /**
     * Request code 20003 must match the one onActivityResult checks; the review panel uses 20002.
     */
    private void chooseWeight(View view) {
        if (fragment == null) {
            LeelaWeightActivity.start(activity, 20003);
        } else {
            LeelaWeightActivity.start(fragment, 20003);
        }
    }

    private void showWeightHelp(View view) {
        activity.showMessageDialog(R.string.weight, R.string.weight_help, R.string.dialog_ok);
    }

    private void showThreadHelp(View view) {
        activity.showMessageDialog(R.string.thread, R.string.thread_help, R.string.dialog_ok);
    }

    private void showPoHelp(View view) {
        activity.showMessageDialog(R.string.playout, R.string.po_help, R.string.dialog_ok);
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
        if (requestCode == 20003) {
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
        // The same LeelaConfig instance is reused and stored in gameConfig, so a later launch() on
        // this panel changes the object held there.
        config.mPo = poEdit.getNumber();
        config.mWeight = weightPath;
        config.mThread = threadSeekBar.getProgress();
        config.mLadderPatch = ladderPatchBox.isChecked();
        config.mSGFPath = gameConfig.mSGFPath;

        // The side, time and config go to the colour opposite the human, which is the side
        // createView reads back.
        if (gameConfig.mIsHumanBlack) {
            config.mIsBlack = false;
            gameConfig.mWhiteTime = timeEdit.getNumber();
            gameConfig.mWhiteConfig = config;
        } else {
            config.mIsBlack = true;
            gameConfig.mBlackTime = timeEdit.getNumber();
            gameConfig.mBlackConfig = config;
        }

        GtpEngine engine = new LeelaProgram(activity, config);
        // A new LeelaOutputParser reads this engine's output and supplies its win ratio.
        engine.setResponseHandler(new LeelaOutputParser());

        // Registered under config, the same object stored in gameConfig.
        AQEngineLauncher.putClient(config, engine);

        // Cached so that the next createView restores these settings.
        CacheManager.getInstance().put("KEY_LEELA_PLAY_CONFIG", gameConfig);

        // Records the weight in the picker history.
        LeelaWeightHolder.getInstance().addHistory(weightPath);

        return true;
    }

    private void onLadderPatchChecked(CompoundButton buttonView, boolean isChecked) {
        // Checking the box without a valid cache is undone at once, and the download dialog is
        // shown instead. The setChecked(false) call fires this listener again with isChecked
        // false, which does nothing.
        if (isChecked && !AQFileHelper.isCacheValid()) {
            ladderPatchBox.setChecked(false);
            showLadderPatchDialog(ladderPatchBox);
        }
    }

    /**
     * Checking the box re-enters onLadderPatchChecked; if the cache is still invalid, the box is
     * cleared and the dialog is shown again.
     */
    private static void checkLadderPatch(CheckBox ladderPatchBox) {
        ladderPatchBox.setChecked(true);
    }

    private void showLadderPatchDialog(CheckBox ladderPatchBox) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppInfo.getAppName());
        builder.setMessage(R.string.ladder_patch_request);
        builder.setCancelable(false);
        // Clears any queued tasks, then queues both weight downloads followed by the re-check
        // action, in that order.
        builder.setPositiveButton(R.string.start_download, (dialog, which) -> {
            // Download the required files, then enable the ladder patch
            TaskManager.getInstance().clear()
                    .submitTask(new PolicyWeightsModule(activity))
                    .submitTask(new ValueWeightsModule(activity))
                    .submitAction(() -> checkLadderPatch(ladderPatchBox))
                    .dispatch();
        });
        // Cancel leaves the box unchecked.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }
}
