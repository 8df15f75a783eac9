/*
 * Gets Ray engine resources ready, then lets a task controller continue. If the resource zip is
 * already present it is unpacked on a background thread. Otherwise the user is asked to download
 * it, with a progress dialog that can pause and resume. Each path ends in controller.runNext after
 * unpacking, or in controller.cancel on decline, error or failed rename. One shared instance keeps
 * the current download task so a paused download resumes instead of starting over.
 */
package cn.garlavik.aq.module.ray;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.core.engine.ray.RayFiles;
import cn.garlavik.aq.res.R;
import cn.garlavik.ezdownload.DownloadListener;
import cn.garlavik.ezdownload.Downloader;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.task.Controller;
import cn.garlavik.lib.base.util.AppInfo;

import java.util.Locale;

/**
 * Ray相关资源的下载器
 */
public class RayResourceDownloader {

    /**
     * Created eagerly and never replaced, so downloadTask and progressDialog persist across calls
     * from different activities.
     */
    private static RayResourceDownloader instance = new RayResourceDownloader();

    private Downloader.Task downloadTask;

    private ProgressDialog progressDialog;

    private RayResourceDownloader() {
    }

    public static RayResourceDownloader getInstance() {
        return instance;
    }

    /**
     * The dialog button pauses the transfer but keeps downloadTask, so the next startDownload
     * takes the resume branch.
     */
    private void onPauseClicked(DialogInterface dialog, int which) {
        if (downloadTask != null) {
            downloadTask.pause();
        }
    }

    private void startDownload(BaseActivity activity, Controller controller, DialogInterface dialog, int which) {
        // A new dialog is built on every call and stored in the field, and the listener's
        // callbacks read the field, so they always update the newest dialog.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(activity.getString(R.string.ray_resource_downloading));
        // The maximum of 100 matches onProgress, which rounds the listener's progress value to a
        // whole percent.
        progressDialog.setMax(100);
        progressDialog.setProgressNumberFormat(String.format(Locale.getDefault(), "%.2fMB/%.2fMB", 0.0f, 0.0f));
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.pause), this::onPauseClicked);

        // Only the first call creates a download; later calls reuse the paused task and resume it.
        if (downloadTask == null) {
            progressDialog.show();
            downloadTask = Downloader.download("https://downloads.example/Ray/Resource.zip")
                    .setPath(RayFiles.getResourceTmpPath())
                    .setThreadCount(Runtime.getRuntime().availableProcessors() - 1)
                    .setListener(new DownloadListener() {
                        @Override
                        public void onError() {
                            progressDialog.dismiss();
                            controller.cancel();
                        }

                        @Override
                        public void onProgress(float progress) {
                            progressDialog.setProgress(Math.round(progress));
                            // Byte counts are divided by 1024 twice, so 52428800 bytes shows as
                            // 50.00MB.
                            float fileSize = downloadTask.getTotalSize() / 1024f / 1024f;
                            float down = downloadTask.getCompleteSize() / 1024f / 1024f;
                            progressDialog.setProgressNumberFormat(String.format(Locale.getDefault(), "%.2fMB/%.2fMB", down, fileSize));
                        }

                        @Override
                        public void onComplete() {
                            progressDialog.dismiss();
                            // The finished download is renamed from its .tmp name; if that
                            // fails, nothing is unpacked.
                            if (RayFiles.renameTmpResource()) {
                                activity.showLoading(R.string.dialog_unzip_ray_resource_message);
                                // Unzipping runs off the UI thread; the loading indicator is
                                // hidden and the chain goes on back on the UI thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        RayFiles.unzipResource();
                                        activity.runOnUiThread(() -> {
                                            activity.hideLoading();
                                            controller.runNext();
                                        });
                                    }
                                }.start();
                            } else {
                                controller.cancel();
                            }
                        }
                    }).start();
        } else {
            progressDialog.show();
            downloadTask.resume();
        }
    }

    /**
     * 检查Ray引擎所需的资源，未就绪时开始准备资源并返回true
     */
    public boolean ensureRayResource(BaseActivity activity, Controller controller) {
        // There are three outcomes: ready resources return false with nothing started; a present
        // zip is unpacked; otherwise a download prompt is shown. The last two return true, and the
        // controller moves on later from a callback.
        if (!RayFiles.isReady()) {
            if (RayFiles.isResourceZipReady()) {
                activity.showLoading(R.string.dialog_unzip_ray_resource_message);
                // Unzipping runs off the UI thread. Loading is hidden and the chain continues back
                // on the UI thread, as after a download.
                new Thread() {
                    @Override
                    public void run() {
                        RayFiles.unzipResource();
                        activity.runOnUiThread(() -> {
                            activity.hideLoading();
                            controller.runNext();
                        });
                    }
                }.start();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(AppInfo.getAppName());
                builder.setMessage(R.string.dialog_download_ray_resource_message);
                // Confirming starts the download; the controller advances only after the download,
                // rename and unzip succeed.
                builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> startDownload(activity, controller, dialog, which));
                // Declining ends the waiting chain instead of leaving it unfinished.
                builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> controller.cancel());
                builder.show();
            }
            return true;
        } else {
            return false;
        }
    }

}
