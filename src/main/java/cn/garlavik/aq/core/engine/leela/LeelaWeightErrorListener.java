/*
 * Scans engine output for three messages that mark an unusable Leela weight file; on the first
 * match it reports to analytics, latches loadFailed and shows a dialog on the top activity.
 */
package cn.garlavik.aq.core.engine.leela;

import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.resource.R;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.util.AppInfo;
import cn.garlavik.lib.gtp.ResponseHandler;

import com.umeng.analytics.MobclickAgent;

/**
 * Leela 权重文件错误侦听器
 */
public class LeelaWeightErrorListener implements ResponseHandler {
	
	/**
	 * Never reset once set, so isLoadFailed stays true for this listener's lifetime.
	 */
	protected boolean loadFailed = false;
	
	@Override
	public boolean handleLine(String content) {
		// Returns true only for non-empty lines, seen before any failure, that match none of the
		// prefixes.
		if (TextUtils.isEmpty(content) || loadFailed) {
			return false;
		} else if (content.startsWith("Weights file is the wrong version")
				|| content.startsWith("Failed to decompress or read")
				|| content.startsWith("Could not open weights file")) {
			MobclickAgent.reportError(BaseApplication.instance, "Load leela weight exception:" + content);
			loadFailed = true;
			final BaseActivity currentActivity = BaseApplication.instance.getTopActivity();
			// With no live top activity, the failure is still latched and reported but no dialog
			// is shown.
			if (currentActivity != null && !currentActivity.isActivityDestroyed()) {
				currentActivity.runOnUiThread(() -> showLoadFailedDialog(currentActivity));
			}
			return false;
		} else {
			return true;
		}
	}
	
	private static void showLoadFailedDialog(final BaseActivity currentActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setTitle(AppInfo.getAppName());
		builder.setMessage(currentActivity.getString(R.string.load_leela_weight_failed));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_ok, null);
		builder.show();
	}
	
	public boolean isLoadFailed() {
		return loadFailed;
	}
}
