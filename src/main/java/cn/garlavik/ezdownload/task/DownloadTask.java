package cn.garlavik.ezdownload.task;

import cn.garlavik.ezdownload.DownloadListener;
import cn.garlavik.ezdownload.DownloadStatus;

/**
 * A running or paused download, as the lists that show it see it.
 */
public interface DownloadTask {

    /**
     * A snapshot only; download threads may change the status at any time.
     */
    DownloadStatus getStatus();

    /**
     * Adds a listener next to the one set when the task was built.
     */
    void addListener(DownloadListener listener);
}
