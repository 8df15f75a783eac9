/*
 * Shows custom toast views one after another from a single static queue, without using the system
 * Toast. enqueue adds a toast and starts the display loop if none is running. Each loop step takes
 * the next toast, posts its show, schedules its hide after its duration and schedules the next
 * step 200 ms later. The loop stops when the queue is empty. A toast is shown by adding its view
 * to the WindowManager as a toast window, and when that throws, a PopupWindow over the top
 * activity is used instead.
 */
package cn.garlavik.lib.base.util.toast;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class PopupToast {
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private long duration;
    private View view;
    private PopupWindow popupWindow;

    /**
     * Created when the class is first used, so it is bound to the Looper of that thread, and every
     * show, hide and loop step runs there.
     */
    private static Handler handler = new Handler();
    private static final Runnable showNextRunnable = PopupToast::showNext;

    private static BlockingQueue<PopupToast> queue = new LinkedBlockingQueue<>();

    /**
     * 展示循环是否在运行，开始展示时置1，队列空了之后清零
     */
    protected static AtomicInteger runningLoops = new AtomicInteger(0);

    /**
     * Builds window parameters for a non-focusable, non-touchable, toast-type window centered at
     * the bottom. setPosition can later change the gravity and offsets.
     */
    public PopupToast(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.setTitle("Toast");
        layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
    }

    /**
     * 展示队列里的下一个
     */
    private static void showNext() {
        // The next step is scheduled 200 ms after this one, not after the toast hides, so displays
        // overlap. Example: with A and B queued at 2000 ms each, A shows at 0 and hides at 2000,
        // and B shows at about 200 and hides at about 2200. A step at about 400 then finds the
        // queue empty and ends the loop.
        PopupToast toast = queue.poll();
        if (toast == null) {
            runningLoops.decrementAndGet();
        } else {
            handler.post(toast.showRunnable);
            handler.postDelayed(toast.hideRunnable, toast.duration);
            handler.postDelayed(showNextRunnable, 200);
        }
    }

    private final Runnable showRunnable = this::showView;
    private final Runnable hideRunnable = this::hideView;

    private void showView() {
        if (view != null) {
            // check if view has already been added to window manager
            try {
                // A view that is already attached is removed first, because adding an attached
                // view to the WindowManager again throws.
                if (view.getParent() != null) {
                    windowManager.removeView(view);
                }

                windowManager.addView(view, layoutParams);
            } catch (Exception e) {
                // 添加到窗口失败时改用PopupWindow显示在栈顶Activity上
                BaseActivity activity = BaseApplication.instance.getTopActivity();
                if (activity != null) {
                    popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (activity.isResumedState() && !activity.isActivityDestroyed()) {
                        popupWindow.showAtLocation((View) activity.findViewById(android.R.id.content),
                                layoutParams.gravity, layoutParams.x, layoutParams.y);
                    }
                    // The tag is set even when the activity is not resumed and nothing is shown,
                    // so hideView still takes the PopupWindow branch.
                    view.setTag(popupWindow);
                }
            }
        }
    }

    /**
     * Clearing view at the end makes a second hide, or a show after the hide, do nothing.
     */
    private void hideView() {
        if (view != null) {
            if (view.getTag() != null && view.getTag() instanceof PopupWindow) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            } else if (view.getParent() != null) { // 可能已经被移除了
                windowManager.removeView(view);
            }
            view = null;
        }
    }

    /**
     * Set the location at which the notification should appear on the screen.
     *
     * @param gravity          the gravity of toast to set as in {@link Gravity}.
     * @param xOffset          the horizontal offset of toast in pixels.
     * @param yOffset          the vertical offset of toast in pixels.
     * @see android.view.Gravity
     */
    public PopupToast setPosition(int gravity, int xOffset, int yOffset) {
        // Reads the configuration through the view, so setView must be called first. On API 17 and
        // above, relative START and END gravities are turned into LEFT or RIGHT for the current
        // layout direction.
        final Configuration config = view.getContext().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            gravity = Gravity.getAbsoluteGravity(gravity, config.getLayoutDirection());
        }
        layoutParams.gravity = gravity;
        // Fill gravity gets full weight on that axis.
        if ((gravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL) {
            layoutParams.horizontalWeight = 1.0f;
        }
        if ((gravity & Gravity.FILL_VERTICAL) == Gravity.FILL_VERTICAL) {
            layoutParams.verticalWeight = 1.0f;
        }
        layoutParams.y = yOffset;
        layoutParams.x = xOffset;
        return this;
    }

    /**
     * Values are in milliseconds, except that 0 or less becomes 2000 and exactly Toast.LENGTH_LONG
     * becomes 3500. So Toast.LENGTH_SHORT, which is 0, maps to 2000, and 1500 stays 1500.
     */
    public PopupToast setDuration(long duration) {
        if (duration <= 0) {
            duration = 2000;
        } else if (duration == Toast.LENGTH_LONG) {
            duration = 3500;
        }
        this.duration = duration;
        return this;
    }

    public PopupToast setView(View view) {
        this.view = view;
        return this;
    }

    /**
     * 加入队列，依次展示弹窗
     */
    public void enqueue() {
        // The toast is queued before the loop check, so a loop that is already running picks it up
        // on its next step.
        queue.offer(this);
        if (runningLoops.get() == 0) {
            runningLoops.incrementAndGet();
            handler.post(showNextRunnable);
        }
    }
}
