/*
 * Builds the option panel for a hawk-eye review run by Leela and turns its settings into an
 * analysis engine. It ignores the side argument: one cache key, one request code and one analysis
 * config serve the whole review. createView wires the controls and restores the last cached
 * review. onActivityResult records a picked weight. launch validates the device and weight, fills
 * defaultConfig and the per-move analysis time, registers a LeelaHawkEyeGtpClient with
 * AQEngineStarter and caches the config.
 */
package cn.garlavik.aq.core.engine.leela;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.garlavik.aq.resource.R;
import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.core.engine.Engine;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.hawkeye.HawkEyeConfig;
import cn.garlavik.aq.module.leela.LeelaWeightActivity;
import cn.garlavik.aq.module.leela.LeelaWeightHolder;
import cn.garlavik.aq.util.SeekChangeListener;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.util.CpuUtil;
import cn.garlavik.lib.base.util.ViewInflater;
import cn.garlavik.lib.base.util.toast.ToastUtil;

import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

/**
 * Leela 鹰眼复盘选项视图
 */
@SuppressWarnings("ConstantConditions")
public class LeelaHawkEyeOptionView implements Engine {
	
	private BaseActivity activity;
	private Fragment fragment;
	
	private String weightPath;
	private PlusMinusEditText timeEdit;
	private IndicatorSeekBar threadSeekBar;
	private TextView advancedButton;
	private LinearLayout advancedLayout;
	private TextView weightPathView;
	private TextView weightHelpView;
	private TextView threadHelpView;
	/**
	 * Filled by launch and shared with the engine and cache, so later edits to it reach both.
	 */
	private LeelaConfig defaultConfig = new LeelaConfig();
	
	public LeelaHawkEyeOptionView(BaseActivity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}
	
	private void toggleAdvanced(View view) {
		advancedLayout.setVisibility(advancedLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	private void showThreadHelp(View view) {
		activity.showMessageDialog(R.string.thread, R.string.thread_help, R.string.dialog_ok);
	}
	
	private void showWeightHelp(View view) {
		activity.showMessageDialog(R.string.weight, R.string.weight_help, R.string.dialog_ok);
	}
	
	/**
	 * Fixed request code 20005, the only code onActivityResult accepts.
	 */
	private void chooseWeight(View view) {
		if (fragment == null) {
			LeelaWeightActivity.start(activity, 20005);
		} else {
			LeelaWeightActivity.start(fragment, 20005);
		}
	}
	
	@Override
	public View createView(boolean black) {
		View view = ViewInflater.inflate(activity, R.layout.vw_leela_hawk_eye);
		
		TextView threadValueView = view.findViewById(R.id.thread_value);
		threadSeekBar = view.findViewById(R.id.thread);
		// Thread maximum is min(8, cores): 6 cores allow up to 6 threads.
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
		weightHelpView = view.findViewById(R.id.weight_help);
		weightHelpView.setOnClickListener(this::showWeightHelp);
		threadHelpView = view.findViewById(R.id.thread_help);
		threadHelpView.setOnClickListener(this::showThreadHelp);
		advancedButton = view.findViewById(R.id.advanced);
		advancedButton.setOnClickListener(this::toggleAdvanced);
		advancedLayout = view.findViewById(R.id.advanced_layout);
		
		// launch writes this key with a HawkEyeConfig, which the cast on the time relies on. The
		// time is restored only when an analysis LeelaConfig is present.
		GameConfig cache = (GameConfig) CacheManager.getInstance().get("KEY_LEELA_HAWK_EYE_CONFIG");
		if (cache != null) {
			LeelaConfig leelaConfig = (LeelaConfig) cache.mAnalyseConfig;
			if (leelaConfig != null) {
				weightPath = leelaConfig.mWeight;
				weightPathView.setText(weightPath);
				threadSeekBar.setProgress(leelaConfig.mThread);
				threadValueView.setText(String.valueOf(threadSeekBar.getProgress()));
				timeEdit.setNumber(((HawkEyeConfig) cache).mAnalyseTimePerMove);
			}
		} else {
			weightPath = defaultConfig.mWeight;
			if (!TextUtils.isEmpty(weightPath)) {
				weightPathView.setText(weightPath);
			}
			// With no cache, threads default to at most half the cores: 6 cores give at most 3.
			threadSeekBar.setProgress(Math.min(defaultConfig.mThread, CpuUtil.getCoreCount() / 2));
			threadValueView.setText(String.valueOf(threadSeekBar.getProgress()));
		}
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result must carry an intent with KEY_WEIGHT_PATH; the label is updated only if
		// createView has run.
		if (requestCode == 20005 && resultCode == Activity.RESULT_OK) {
			weightPath = data.getStringExtra("KEY_WEIGHT_PATH");
			if (weightPathView != null) {
				weightPathView.setText(weightPath);
			}
		}
	}
	
	@Override
	public boolean launch(GameConfig config) {
		// -1 marks no error; the first failing check (CPU, then Android version, then weight)
		// picks the toast.
		int errorTip = -1;
		if (!CpuUtil.isSupported()) {
			errorTip = R.string.invalid_cpu;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			errorTip = R.string.invalid_version;
		} else if (TextUtils.isEmpty(weightPath)) {
			errorTip = R.string.weight_not_selected;
		}
		if (errorTip == -1) {
			// No playout control exists here, so mPo is set to 0 on every launch.
			defaultConfig.mPo = 0;
			defaultConfig.mWeight = weightPath;
			defaultConfig.mThread = threadSeekBar.getProgress();
			defaultConfig.mSGFPath = config.mSGFPath;
			// config must be a HawkEyeConfig, or the cast on the next line throws
			// ClassCastException.
			config.mAnalyseConfig = defaultConfig;
			((HawkEyeConfig) config).mAnalyseTimePerMove = timeEdit.getNumber();
			LeelaHawkEyeGtpClient engine = new LeelaHawkEyeGtpClient(activity, defaultConfig, false);
			AQEngineStarter.putEngine(defaultConfig, engine);
			// Stored under the single key createView reads, so the next panel restores these
			// values.
			CacheManager.getInstance().put("KEY_LEELA_HAWK_EYE_CONFIG", config);
			LeelaWeightHolder.getInstance().addHistory(weightPath);
			return true;
		} else {
			ToastUtil.showResource(errorTip);
		}
		return false;
	}
}
