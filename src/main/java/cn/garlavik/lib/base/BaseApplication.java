/*
 * Application subclass that publishes itself through a static field. Using activity lifecycle
 * callbacks registered in onCreate, it follows which BaseActivity was most recently created or
 * resumed. The tracked activity is held weakly and is cleared only when that same activity is
 * destroyed.
 */
package cn.garlavik.lib.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 基础Application：保存全局实例，并记录当前处于前台的Activity
 */
public class BaseApplication extends Application {

    /**
     * The application object, set before any activity or static user of it runs.
     */
    public static BaseApplication instance;

    /**
     * Weak, so an activity the system drops can still be collected; get() may then return null.
     */
    private WeakReference<BaseActivity> topActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the callbacks are registered, so static helpers that read instance work from
        // this point on.
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                track(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                track(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the tracked activity clears the slot; destroying an older activity in the
                // back stack leaves it as it is.
                if (getTopActivity() == activity) {
                    topActivity = null;
                }
            }
        });
    }

    private void track(Activity activity) {
        // Activities that don't extend BaseActivity are ignored, so the previous BaseActivity
        // stays tracked.
        if (activity instanceof BaseActivity) {
            topActivity = new WeakReference<>((BaseActivity) activity);
        }
    }

    /**
     * 当前栈顶（最近创建或恢复）的Activity，没有时返回null
     */
    public BaseActivity getTopActivity() {
        return topActivity == null ? null : topActivity.get();
    }
}
