/*
 * Builds the option panel for one side of a game against Leela, restores that side's last
 * settings, and turns them into a running engine when the game starts. createView must run first:
 * it inflates the layout, wires the controls and records the side, and the other methods read
 * those fields. A picked weight comes back through onActivityResult. launch validates the device
 * and path, copies the controls into defaultConfig, attaches it to the GameConfig, registers a
 * LeelaProgram with AQEngineLauncher and caches the GameConfig so the next createView for the same
 * side can restore it.
 */
package cn.garlavik.aq.core.engine.leela;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.garlavik.aq.resource.R;
import cn.garlavik.aq.core.engine.AQEngineLauncher;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.core.engine.aq.AQFileHelper;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.leela.LeelaWeightActivity;
import cn.garlavik.aq.module.leela.LeelaWeightHolder;
import cn.garlavik.aq.module.weights.PolicyWeightsModule;
import cn.garlavik.aq.module.weights.ValueWeightsModule;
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
 * Leela 对弈选项视图
 */
@SuppressWarnings("ConstantConditions")
public class LeelaBattleOptionView implements Engine {
	
	private BaseActivity activity;
	private Fragment fragment;
	
	private String weightPath;
	private PlusMinusEditText timeEdit;
	private IndicatorSeekBar threadSeekBar;
	private PlusMinusEditText poEdit;
	private CheckBox ladderPatchBox;
	private TextView advancedButton;
	private LinearLayout advancedLayout;
	private TextView weightPathView;
	private TextView weightHelpView;
	private TextView threadHelpView;
	private TextView poHelpView;
	/**
	 * Side this panel configures, set in createView; it picks both the picker request code and the
	 * cache key suffix.
	 */
	private boolean black;
	/**
	 * Holds whatever the user last applied; launch fills it and hands this same instance to
	 * the engine and the cache.
	 */
	private LeelaConfig defaultConfig = new LeelaConfig();
	
	public LeelaBattleOptionView(BaseActivity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}
	
	private void toggleAdvanced(View view) {
		advancedLayout.setVisibility(advancedLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Offers to download the policy and value weights; confirming queues both download modules and
	 * then an action that ticks the box again, while cancelling leaves it unticked.
	 */
	private void showLadderPatchDialog(final CheckBox ladderPatchBox) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(AppInfo.getAppName());
		builder.setMessage(R.string.ladder_patch_request);
		builder.setCancelable(false);
		// Ticking the box again fires onLadderPatchChanged, which keeps the tick only if
		// AQFileHelper.isCacheValid() now holds; otherwise this dialog appears again.
		builder.setPositiveButton(R.string.start_download, (dialog, which) ->
				TaskManager.getInstance().clear()
						.submitTask(new PolicyWeightsModule(activity))
						.submitTask(new ValueWeightsModule(activity))
						.submitAction(() -> checkLadderPatch(ladderPatchBox))
						.dispatch());
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.show();
	}
	
	private static void checkLadderPatch(final CheckBox ladderPatchBox) {
		ladderPatchBox.setChecked(true);
	}
	
	/**
	 * A tick is refused while the AQ file cache is invalid: the box is unticked first, and that
	 * nested callback sees false and does nothing. Unticking is always accepted.
	 */
	private void onLadderPatchChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked && !AQFileHelper.isCacheValid()) {
			ladderPatchBox.setChecked(false);
			showLadderPatchDialog(ladderPatchBox);
		}
	}
	
	private void showThreadHelp(View view) {
		activity.showMessageDialog(R.string.thread, R.string.thread_help, R.string.dialog_ok);
	}
	
	private void showWeightHelp(View view) {
		activity.showMessageDialog(R.string.weight, R.string.weight_help, R.string.dialog_ok);
	}
	
	private void showPoHelp(View view) {
		activity.showMessageDialog(R.string.playout, R.string.po_help, R.string.dialog_ok);
	}
	
	/**
	 * Request code is 20004 for black and 20005 for white, so results for the two sides stay
	 * apart; onActivityResult tests the same sum.
	 */
	private void chooseWeight(View view) {
		if (fragment == null) {
			LeelaWeightActivity.start(activity, 20004 + (black ? 0 : 1));
		} else {
			LeelaWeightActivity.start(fragment, 20004 + (black ? 0 : 1));
		}
	}
	
	@Override
	public View createView(boolean black) {
		this.black = black;
		View view = ViewInflater.inflate(activity, R.layout.vw_leela_battle);
		
		TextView threadValueView = view.findViewById(R.id.thread_value);
		threadSeekBar = view.findViewById(R.id.thread);
		// Thread maximum is the core count capped at 8: 4 cores give 4, 12 cores give 8.
		threadSeekBar.setMax(Math.min(8, CpuUtil.getCoreCount()));
		threadSeekBar.setOnSeekChangeListener(new SeekChangeListener() {
			@Override
			public void onSeeking(SeekParams seekParams) {
				threadValueView.setText(String.valueOf(seekParams.progress));
			}
		});
		weightPathView = view.findViewById(R.id.weight_path);
		Button changeWeightPathView = view.findViewById(R.id.change);
		changeWeightPathView.setOnClickListener(this::chooseWeight);
		timeEdit = view.findViewById(R.id.time_edit);
		poEdit = view.findViewById(R.id.po_edit);
		weightHelpView = view.findViewById(R.id.weight_help);
		weightHelpView.setOnClickListener(this::showWeightHelp);
		threadHelpView = view.findViewById(R.id.thread_help);
		threadHelpView.setOnClickListener(this::showThreadHelp);
		poHelpView = view.findViewById(R.id.po_help);
		poHelpView.setOnClickListener(this::showPoHelp);
		ladderPatchBox = view.findViewById(R.id.ladder_patch);
		ladderPatchBox.setOnCheckedChangeListener(this::onLadderPatchChanged);
		advancedButton = view.findViewById(R.id.advanced);
		advancedButton.setOnClickListener(this::toggleAdvanced);
		advancedLayout = view.findViewById(R.id.advanced_layout);
		
		// Cache key ends in 0 for black and 1 for white, matching the key written in launch.
		GameConfig cache = (GameConfig) CacheManager.getInstance().get("KEY_LEELA_BATTLE_CONFIG" + (black ? 0 : 1));
		// If this side's cached entry holds no LeelaConfig, only the time is restored and the
		// other controls keep their layout values.
		if (cache != null) {
			// launch writes this key with a LeelaConfig on this side, which is what the cast
			// relies on.
			LeelaConfig leelaConfig = (LeelaConfig) (black ? cache.mBlackConfig : cache.mWhiteConfig);
			if (leelaConfig != null) {
				weightPath = leelaConfig.mWeight;
				weightPathView.setText(weightPath);
				threadSeekBar.setProgress(leelaConfig.mThread);
				threadValueView.setText(String.valueOf(threadSeekBar.getProgress()));
				poEdit.setNumber(leelaConfig.mPo);
				ladderPatchBox.setChecked(leelaConfig.mLadderPatch);
			}
			timeEdit.setNumber(black ? cache.mBlackTime : cache.mWhiteTime);
		} else {
			weightPath = defaultConfig.mWeight;
			if (!TextUtils.isEmpty(weightPath)) {
				weightPathView.setText(weightPath);
			}
			// With no cache, threads start at no more than half the cores: 8 cores cap the default
			// at 4.
			threadSeekBar.setProgress(Math.min(defaultConfig.mThread, CpuUtil.getCoreCount() / 2));
			threadValueView.setText(String.valueOf(threadSeekBar.getProgress()));
			poEdit.setNumber(defaultConfig.mPo);
		}
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The view may not exist yet if createView has not run, so then only the field is updated.
		if (requestCode == 20004 + (black ? 0 : 1) && resultCode == Activity.RESULT_OK) {
			weightPath = data.getStringExtra("KEY_WEIGHT_PATH");
			if (weightPathView != null) {
				weightPathView.setText(weightPath);
			}
		}
	}
	
	@Override
	public boolean launch(GameConfig config) {
		// -1 marks no error; the checks run in order, so an unsupported CPU is reported before an
		// old Android version or a missing weight.
		int errorTip = -1;
		if (!CpuUtil.isSupported()) {
			errorTip = R.string.invalid_cpu;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			errorTip = R.string.invalid_version;
		} else if (TextUtils.isEmpty(weightPath)) {
			errorTip = R.string.weight_not_selected;
		}
		if (errorTip == -1) {
			// Controls are read only here, so changes made after launch take effect only when
			// launch runs again.
			defaultConfig.mPo = poEdit.getNumber();
			defaultConfig.mWeight = weightPath;
			defaultConfig.mThread = threadSeekBar.getProgress();
			defaultConfig.mLadderPatch = ladderPatchBox.isChecked();
			defaultConfig.mSGFPath = config.mSGFPath;
			defaultConfig.mIsBlack = black;
			if (black) {
				config.mBlackTime = timeEdit.getNumber();
				config.mBlackConfig = defaultConfig;
			} else {
				config.mWhiteTime = timeEdit.getNumber();
				config.mWhiteConfig = defaultConfig;
			}
			// Engine output goes through LeelaOutputParser, and AQEngineLauncher stores the client
			// under this config.
			GtpEngine engine = new LeelaProgram(activity, defaultConfig);
			engine.setResponseHandler(new LeelaOutputParser());
			AQEngineLauncher.putClient(defaultConfig, engine);
			// Same side suffix that createView reads, so the next panel for this side starts from
			// these values.
			CacheManager.getInstance().put("KEY_LEELA_BATTLE_CONFIG" + (black ? 0 : 1), config);
			LeelaWeightHolder.getInstance().addHistory(weightPath);
			return true;
		} else {
			// Nothing is stored or started, and launch returns false.
			ToastUtil.showResource(errorTip);
		}
		return false;
	}
}
