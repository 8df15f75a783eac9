package cn.garlavik.ezdownload;

/**
 * States of a download task. SUSPEND is a paused task that resume() goes on with.
 */
public enum DownloadStatus {
    /**
     * Only WAITING, SUSPEND and FAILED let start() run; DOWNLOADING and COMPLETED make it do
     * nothing.
     */
    WAITING, DOWNLOADING, SUSPEND, COMPLETED, FAILED
}
