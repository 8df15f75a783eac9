package cn.garlavik.aq.module.weights;

import cn.garlavik.aq.R;
import cn.garlavik.ezdownload.DownloadListener;
import cn.garlavik.ezdownload.Downloader;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.task.Controller;

import java.util.function.BooleanSupplier;

/**
 * Downloads one AQ network to its .tmp path and commits it to the .pb path, so the .pb path never
 * holds half a file; then goes on with the task queue, or cancels it on a failure.
 */
final class WeightsDownloader {

    /**
     * Static helper only, never instantiated.
     */
    private WeightsDownloader() {
    }

    static void download(BaseActivity activity, String url, String tmpPath, BooleanSupplier commit, Controller controller) {
        activity.showLoading(R.string.aq_weights_downloading);
        Downloader.download(url)
                .setPath(tmpPath)
                .setListener(new DownloadListener() {
                    @Override
                    public void onComplete() {
                        // Loading is hidden first on both paths, so the indicator never outlives
                        // the download.
                        activity.hideLoading();
                        // A complete download that fails to commit counts as a failure: the same
                        // dialog shows and the queue is cancelled.
                        if (commit.getAsBoolean()) {
                            controller.runNext();
                        } else {
                            onError();
                        }
                    }

                    @Override
                    public void onError() {
                        activity.hideLoading();
                        activity.showMessageDialog(R.string.app_name, R.string.aq_weights_failed, R.string.dialog_ok);
                        // The queue stops here, so no later task runs after a failed network.
                        controller.cancel();
                    }
                }).start();
    }
}
