/*
 * Gets the Pachi opening book onto the device as one step of a task chain. requestBook either
 * unzips a zip that is already on disk, on a worker thread, or asks the user whether to download
 * it. A single shared instance keeps the progress dialog and the download task, so confirming
 * again after a pause resumes the same task instead of starting a new one. Successful unzips end
 * with controller.runNext() on the UI thread. A download error, or a temp file that cannot be
 * moved to the zip, ends with controller.cancel().
 */
package cn.garlavik.aq.module.pachibook;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.core.engine.pachi.PachiBook;
import cn.garlavik.aq.res.R;
import cn.garlavik.ezdownload.DownloadListener;
import cn.garlavik.ezdownload.Downloader;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.task.Controller;
import cn.garlavik.lib.base.util.AppInfo;

import java.util.Locale;

public class BookDownloader {

    private static final String PACHI_BOOK_URL = "https://files.example/resources/Pachi/Book.zip";

    /**
     * Created eagerly, so every caller shares one dialog field and one task field.
     */
    private static BookDownloader sInstance = new BookDownloader();

    private ProgressDialog mProgressDialog;
    /**
     * Once set, this field stays non-null, so later startDownload calls take the resume branch.
     */
    private Downloader.Task mPachiDownloadTask;

    private BookDownloader() {
    }

    public static BookDownloader getInstance() {
        return sInstance;
    }

    /**
     * Only pauses the task and keeps it, so the next confirm in requestBook's dialog resumes it.
     */
    private void pauseDownload(DialogInterface dialog, int which) {
        if (mPachiDownloadTask != null) {
            mPachiDownloadTask.pause();
        }
    }

    private void startDownload(BaseActivity activity, Controller controller, DialogInterface dialog, int which) {
        // A new dialog is made on every call and replaces the field. The listener reads the field,
        // so after a resume it updates the newest dialog.
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(activity.getString(R.string.pachi_book_downloading));
        // Progress is a percentage; onProgress rounds it, so 42.6 shows as 43.
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressNumberFormat(String.format(Locale.getDefault(), "%.2fMB/%.2fMB", 0f, 0f));
        mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.pause), this::pauseDownload);

        if (mPachiDownloadTask == null) {
            mProgressDialog.show();

            mPachiDownloadTask = Downloader.download(PACHI_BOOK_URL)
                    .setPath(PachiBook.getBookTmpPath())
                    .setThreadCount(Runtime.getRuntime().availableProcessors() - 1)
                    .setListener(new DownloadListener() {
                        @Override
                        public void onError() {
                            mProgressDialog.dismiss();
                            controller.cancel();
                        }

                        @Override
                        public void onProgress(float progress) {
                            mProgressDialog.setProgress(Math.round(progress));
                            // Byte counts are turned into megabytes; 5242880 bytes shows as
                            // 5.00MB.
                            float completeSize = ((float) mPachiDownloadTask.getCompleteSize()) / 1024 / 1024;
                            float totalSize = ((float) mPachiDownloadTask.getTotalSize()) / 1024 / 1024;
                            mProgressDialog.setProgressNumberFormat(
                                    String.format(Locale.getDefault(), "%.2fMB/%.2fMB", completeSize, totalSize));
                        }

                        @Override
                        public void onComplete() {
                            mProgressDialog.dismiss();

                            // The downloaded temp file has to become the zip before unzipping. If
                            // that fails, the chain is cancelled.
                            if (PachiBook.moveBookTmpToZip()) {
                                activity.showLoading(R.string.dialog_unzip_pachi_book_message);
                                // Unzipping runs on a worker thread; dismissing the dialog and
                                // going on with the chain are posted to the UI thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        PachiBook.unzipBook();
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
            mProgressDialog.show();
            mPachiDownloadTask.resume();
        }
    }

    /**
     * Returns true when the book is not ready and an unzip or a download prompt was started, and
     * false when the book is already ready.
     */
    public boolean requestBook(BaseActivity activity, Controller controller) {
        // A ready book needs no work. A ready zip is only unzipped. Otherwise the user is asked
        // before anything is downloaded.
        if (!PachiBook.isBookReady()) {
            if (PachiBook.isBookZipReady()) {
                activity.showLoading(R.string.dialog_unzip_pachi_book_message);
                new Thread() {
                    @Override
                    public void run() {
                        PachiBook.unzipBook();
                        activity.runOnUiThread(() -> {
                            activity.hideLoading();
                            controller.runNext();
                        });
                    }
                }.start();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(AppInfo.getAppName());
                builder.setMessage(R.string.dialog_download_pachi_book_message);
                builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> startDownload(activity, controller, dialog, which));
                // Cancel neither runs nor cancels the controller, so the chain is left waiting.
                builder.setNegativeButton(R.string.dialog_cancel, null);
                builder.show();
            }
            return true;
        }
        return false;
    }

}
