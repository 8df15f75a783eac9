package cn.garlavik.aq.module.ray;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.core.engine.ray.RayFiles;
import cn.garlavik.aq.res.ResourceIds;
import cn.garlavik.ezdownload.c;
import cn.garlavik.ezdownload.e;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.task.Controller;
import cn.garlavik.lib.base.util.AppInfo;

import java.util.Locale;

/**
 * Ray相关资源的下载器
 */
public class RayResourceDownloader {

    /**
     * Single shared instance, so a paused download task survives across dialogs and the next
     * confirmation resumes it instead of starting over.
     */
    private static RayResourceDownloader instance = new RayResourceDownloader();

    private c.a downloadTask;

    private ProgressDialog progressDialog;

    private RayResourceDownloader() {
    }

    public static RayResourceDownloader getInstance() {
        return instance;
    }

    private void onPauseClicked(DialogInterface dialog, int which) {
        if (downloadTask != null) {
            downloadTask.h();
        }
    }

    private void startDownload(BaseActivity activity, Controller controller, DialogInterface dialog, int which) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed by back or an outside touch; the only way to leave it is
        // the pause button.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(activity.getString(ResourceIds.string.ray_resource_downloading));
        progressDialog.setMax(100);
        // Shows 0.00MB/0.00MB until the first progress callback arrives.
        progressDialog.setProgressNumberFormat(String.format(Locale.getDefault(), "%.2fMB/%.2fMB", 0.0f, 0.0f));
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(ResourceIds.string.pause), (dialog1, which1) -> onPauseClicked(dialog1, which1));

        // A fresh task is built only the first time; later confirmations reuse the same task.
        if (downloadTask == null) {
            progressDialog.show();
            downloadTask = c.a("https://downloads.example/Ray/Resource.zip")
                    .b(RayFiles.getResourceTmpPath())
                    .a(Runtime.getRuntime().availableProcessors() - 1)
                    .a(new e() {
                        @Override
                        public void a() {
                            progressDialog.dismiss();
                            controller.cancel();
                        }

                        @Override
                        public void a(float progress) {
                            progressDialog.setProgress(Math.round(progress));
                            // Byte counts are converted to megabytes, so 1048576 bytes displays as
                            // 1.00MB.
                            float fileSize = downloadTask.a() / 1024f / 1024f;
                            float down = downloadTask.b() / 1024f / 1024f;
                            progressDialog.setProgressNumberFormat(String.format(Locale.getDefault(), "%.2fMB/%.2fMB", down, fileSize));
                        }

                        @Override
                        public void b() {
                            progressDialog.dismiss();
                            // If the downloaded zip fails verification, the step chain is
                            // cancelled rather than unpacked.
                            if (RayFiles.verifyResourceZip()) {
                                activity.showLoading(ResourceIds.string.dialog_unzip_ray_resource_message);
                                // Unzipping runs off the UI thread. Only the loading indicator is
                                // hidden on the UI thread, and runNext is called from this worker
                                // thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        RayFiles.unzipResource();
                                        activity.runOnUiThread(activity::hideLoading);
                                        controller.runNext();
                                    }
                                }.start();
                            } else {
                                controller.cancel();
                            }
                        }
                    }).f();
        } else {
            progressDialog.show();
            downloadTask.g();
        }
    }

    /**
     * 检查Ray引擎所需的资源，未就绪时开始准备资源并返回true
     */
    public boolean ensureRayResource(BaseActivity activity, Controller controller) {
        // Returns true whenever preparation begins, whether by unzipping an existing archive or by
        // asking to download one.
        if (!RayFiles.isReady()) {
            // An archive already on disk is unpacked directly, with no prompt.
            if (RayFiles.hasResourceZip()) {
                activity.showLoading(ResourceIds.string.dialog_unzip_ray_resource_message);
                new Thread() {
                    @Override
                    public void run() {
                        RayFiles.unzipResource();
                        activity.runOnUiThread(activity::hideLoading);
                    }
                }.start();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(AppInfo.getAppName());
                builder.setMessage(ResourceIds.string.dialog_download_ray_resource_message);
                builder.setPositiveButton(ResourceIds.string.dialog_ok, (dialog, which) -> startDownload(activity, controller, dialog, which));
                builder.setNegativeButton(ResourceIds.string.dialog_cancel, null);
                builder.show();
            }
            return true;
        } else {
            return false;
        }
    }

}
