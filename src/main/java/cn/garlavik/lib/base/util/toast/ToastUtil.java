/*
 * Shows short messages using a shared custom layout of text and an optional icon. When the app may
 * post notifications, a system Toast carrying that view is shown; on API 24 to 27 its internal
 * handler is wrapped so that exceptions during dispatch are printed rather than thrown. Otherwise
 * the message goes to the PopupToast queue. Both paths place the view at the bottom center, offset
 * 85 dp vertically.
 */
package cn.garlavik.lib.base.util.toast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.R;
import cn.garlavik.lib.base.util.DensityUtil;
import cn.garlavik.lib.base.util.ViewInflater;

import java.lang.reflect.Field;

public class ToastUtil {
    /**
     * The string is resolved from the application context, and an empty result is then dropped by
     * showWithDuration.
     */
    public static void showResource(int resId) {
        show(BaseApplication.instance.getString(resId));
    }

    /**
     * 生成自定义Toast
     *
     * @param resId 图标资源
     * @param msg   文字
     */
    private static PopupToast buildCustomToast(int resId, String msg) {
        View toastView = createToastView(resId, msg);

        PopupToast toast = new PopupToast(BaseApplication.instance);
        toast.setView(toastView);
        return toast;
    }

    public static void show(String msg) {
        showWithDuration(msg, 0, Toast.LENGTH_SHORT);
    }

    /**
     * 根据是否开启通知权限选择展示方式
     *
     * @param msg 文字
     */
    public static void showWithDuration(final String msg, int resId, int duration) {
        // Null or empty messages show nothing.
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // A resId of 0 or less hides the icon. On this path duration is used as a Toast duration;
        // on the other path PopupToast.setDuration converts it, turning Toast.LENGTH_SHORT into
        // 2000 ms and Toast.LENGTH_LONG into 3500 ms.
        if (NotificationManagerCompat.from(BaseApplication.instance).areNotificationsEnabled()) {
            View toastView = createToastView(resId, msg);

            Toast toast = new Toast(BaseApplication.instance);
            toast.setView(toastView);
            toast.setDuration(duration);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, DensityUtil.dp2px(85.0F));

            // A throwable from show is printed rather than passed to the caller.
            try {
                hookToast(toast);
                toast.show();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            PopupToast toast = buildCustomToast(resId, msg);
            toast.setDuration(duration);
            toast.setPosition(Gravity.BOTTOM | Gravity.CENTER, 0, DensityUtil.dp2px(85.0F));
            toast.enqueue();
        }
    }

    /**
     * Resolved once and then reused. reflectionReady is set only after both fields are found, so a
     * failed lookup is tried again on the next toast.
     */
    private static Field tnField;
    private static Field handlerField;
    private static boolean reflectionReady;

    private static void hookToast(Toast toast) {
        // 替换Toast内部的Handler，吞掉分发消息时的异常
        if (!needsHook()) {
            return;
        }

        try {
            if (!reflectionReady) {
                tnField = Toast.class.getDeclaredField("mTN");
                tnField.setAccessible(true);
                handlerField = tnField.getType().getDeclaredField("mHandler");
                handlerField.setAccessible(true);
                reflectionReady = true;
            }

            // Replaces the TN's handler with a wrapper around the old one, so messages still reach
            // the same handleMessage but go through the wrapper's dispatch.
            final Object tn = tnField.get(toast);
            final Handler preHandler = (Handler) handlerField.get(tn);
            handlerField.set(tn, new HookedHandler(preHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for API 24 through 27.
     */
    private static boolean needsHook() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
    }

    /**
     * Uses the no-argument Handler constructor, so it is bound to the Looper of the thread that
     * calls hookToast.
     */
    private static class HookedHandler extends Handler {
        private Handler target;

        HookedHandler(Handler target) {
            this.target = target;
        }

        /**
         * Catches and prints exceptions raised while dispatching, including those thrown by the
         * wrapped handler's handleMessage.
         */
        @Override
        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (target != null) {
                target.handleMessage(msg);
            }
        }
    }

    /**
     * 创建Toast的View
     *
     * @param src 图标资源
     * @param msg 文字
     */
    private static View createToastView(int src, String msg) {
        final Context context = BaseApplication.instance;
        View toastView = ViewInflater.inflate(context, R.layout.vw_toast);
        ((TextView) toastView.findViewById(R.id.toast_text)).setText(msg);
        ImageView iconImage = toastView.findViewById(R.id.toast_icon);

        if (src > 0) {
            iconImage.setImageResource(src);
            iconImage.setVisibility(View.VISIBLE);
        } else {
            iconImage.setVisibility(View.GONE);
        }

        return toastView;
    }
}
