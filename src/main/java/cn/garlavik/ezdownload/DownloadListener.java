package cn.garlavik.ezdownload;

/**
 * Events of a download task, delivered on the main thread. Each method may be left out.
 */
public interface DownloadListener {

    /**
     * Posted each time start() or resume() begins a run, before any progress event.
     */
    default void onStart() {
    }

    /**
     * Progress on a 0 to 100 scale.
     */
    default void onProgress(float progress) {
    }

    /**
     * The whole file is at the task's path.
     */
    default void onComplete() {
    }

    /**
     * The download failed (no connection, an HTTP error or a short body); resume() retries it.
     */
    default void onError() {
    }
}
