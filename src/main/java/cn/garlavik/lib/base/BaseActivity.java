/*
 * Base activity that owns one loading dialog, skips dialogs while the activity is finishing or
 * destroyed, and tracks whether it is resumed. ActivityLifecycleListener objects register here
 * when they are built. Menu clicks, activity results, pause and destroy are passed on to them in
 * registration order. onDestroy tells each listener and then clears the list.
 */
package cn.garlavik.lib.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.garlavik.lib.base.controller.ActivityLifecycleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础Activity：加载框、提示框、状态检查，并把菜单、返回结果和生命周期转给绑定在它上面的组件
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Filled by ActivityLifecycleListener constructors. Each dispatch loops over a copy, so a
     * listener that registers another during a call causes no ConcurrentModificationException.
     */
    private final List<ActivityLifecycleListener<?>> lifecycleListeners = new ArrayList<>();

    private ProgressDialog loadingDialog;

    /**
     * True only from onResume until the next onPause.
     */
    private boolean resumedState;

    public void addLifecycleListener(ActivityLifecycleListener<?> listener) {
        lifecycleListeners.add(listener);
    }

    public boolean isResumedState() {
        return resumedState;
    }

    /**
     * 正在关闭或已经销毁，此时不应再更新界面
     */
    public boolean isActivityDestroyed() {
        return isFinishing() || isDestroyed();
    }

    /**
     * 显示不可取消的加载框，已显示时只更新文字
     */
    public void showLoading(int messageRes) {
        if (isActivityDestroyed()) {
            return;
        }
        // One dialog per activity, created on first use. Back presses and taps outside can't
        // cancel it, so hideLoading must be called to close it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setIndeterminate(true);
        }
        loadingDialog.setMessage(getString(messageRes));
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showMessageDialog(String title, String message, String button) {
        if (isActivityDestroyed()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }

    public void showMessageDialog(int titleRes, String message, int buttonRes) {
        showMessageDialog(getString(titleRes), message, getString(buttonRes));
    }

    public void showMessageDialog(int titleRes, int messageRes, int buttonRes) {
        showMessageDialog(getString(titleRes), getString(messageRes), getString(buttonRes));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first listener that returns true consumes the click; the remaining listeners and the
        // default handling are skipped.
        for (ActivityLifecycleListener<?> listener : new ArrayList<>(lifecycleListeners)) {
            if (listener.onMenuItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every listener sees every result, so each one must filter by its own request code.
        for (ActivityLifecycleListener<?> listener : new ArrayList<>(lifecycleListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumedState = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumedState = false;
        for (ActivityLifecycleListener<?> listener : new ArrayList<>(lifecycleListeners)) {
            listener.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loading dialog before the window goes away. Listeners are told before
        // super.onDestroy runs.
        hideLoading();
        for (ActivityLifecycleListener<?> listener : new ArrayList<>(lifecycleListeners)) {
            listener.onDestroy();
        }
        // Cleared so that listeners are no longer reachable from this activity after it is
        // destroyed.
        lifecycleListeners.clear();
        super.onDestroy();
    }
}
