/*
 * A process-wide singleton that starts, pauses, resumes and tracks weight downloads, keeping one
 * task per weight in a map keyed by LeelaWeight, whose equality is its url. Each download writes
 * to the weight's ".tmp" path and, when it completes, is moved to its ".gz" target. getProgress
 * reads the existence of that target as finished. Entries are not removed from the map, so a task
 * stays reachable through getTask after it ends.
 */
package cn.garlavik.aq.module.leela;

import cn.garlavik.ezdownload.DownloadListener;
import cn.garlavik.ezdownload.Downloader;
import cn.garlavik.lib.base.util.FileUtil;

import java.util.HashMap;
import java.util.Map;

public class LeelaWeightDownloader {

    private static LeelaWeightDownloader INSTANCE = new LeelaWeightDownloader();

    public static LeelaWeightDownloader getInstance() {
        return INSTANCE;
    }

    private Map<LeelaWeight, Downloader.Task> downloadTasks;

    private LeelaWeightDownloader() {
        downloadTasks = new HashMap<>();
    }

    /**
     * 开始下载URL指向的文件
     */
    public Downloader.Task startDownload(LeelaWeight weight, DownloadListener listener) {
        // The wrapper listener passes progress and errors on to the caller's listener, which may
        // be null. The thread count is one fewer than the available processors.
        Downloader.Task task = Downloader.download(weight.getDownloadUrl())
                .setPath(weight.getDownloadingPath())
                .setListener(new DownloadListener() {
                    @Override
                    public void onComplete() {
                        // The file downloads to getDownloadingPath and is renamed to getTargetPath
                        // here, so an existing target file means a finished weight.
                        if (!FileUtil.exists(weight.getTargetPath())) {
                            // 下载完成，重命名
                            FileUtil.move(weight.getDownloadingPath(), weight.getTargetPath());
                        }
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }

                    @Override
                    public void onProgress(float progress) {
                        if (listener != null) {
                            listener.onProgress(progress);
                        }
                    }

                    @Override
                    public void onError() {
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                })
                .setThreadCount(Runtime.getRuntime().availableProcessors() - 1)
                .start();
        // Starting an equal weight again overwrites the stored task, so later pause, resume and
        // getTask calls act on the newest one.
        downloadTasks.put(weight, task);
        return task;
    }

    /**
     * 暂停下载URL指向的文件
     */
    public void pauseDownload(LeelaWeight weight) {
        Downloader.Task task = downloadTasks.get(weight);
        if (task != null) {
            task.pause();
        }
    }

    /**
     * 移除所有下载任务的监听并暂停下载
     */
    public void cancelAll() {
        // The listener is cleared before pausing, so neither the renaming wrapper nor the caller
        // hears from the task afterwards. The tasks stay in the map and can still be resumed.
        for (Map.Entry<LeelaWeight, Downloader.Task> entry : downloadTasks.entrySet()) {
            Downloader.Task task = entry.getValue();
            task.setListener(null);
            task.pause();
        }
    }

    /**
     * 继续下载URL指向的文件
     */
    public void resumeDownload(LeelaWeight weight) {
        Downloader.Task task = downloadTasks.get(weight);
        if (task != null) {
            task.resume();
        }
    }

    /**
     * 返回URL对应的下载任务
     */
    public Downloader.Task getTask(LeelaWeight weight) {
        return downloadTasks.get(weight);
    }

    /**
     * 返回URL对应的下载文件的进度，已下载完成时为1
     */
    public float getProgress(LeelaWeight weight) {
        // A finished target file counts as complete even when no task exists; a weight never
        // started in this process has no progress yet.
        if (FileUtil.exists(weight.getTargetPath())) {
            return 1;
        }
        Downloader.Task task = downloadTasks.get(weight);
        // For example, a task reporting 0.4 gives 0.4, while an existing ".gz" file gives 1
        // whatever the task says.
        return task != null ? task.getProgress() : 0;
    }
}
