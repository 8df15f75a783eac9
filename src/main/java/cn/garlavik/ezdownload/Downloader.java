/*
 * A Task is configured through chained setters and then started. start runs a coordinator thread,
 * which on its first run sends a HEAD request to learn the size and range support and splits the
 * file into byte ranges. It then starts one worker per range and joins them. Workers write
 * straight into the target file at their offsets and count their bytes in mDone, which the
 * progress getters read. A run number, bumped by every start and pause, lets outdated threads stop
 * or drop their outcome. All listener events are posted to the main looper.
 */
package cn.garlavik.ezdownload;

import android.os.Handler;
import android.os.Looper;

import cn.garlavik.ezdownload.task.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Downloads a URL into a file, in several parts at once when the server takes ranges. A paused
 * task goes on from where each part stopped.
 */
public class Downloader {

    public static Task download(String url) {
        return new Task(url);
    }

    /**
     * Built with the setters, then started; listener events come on the main thread.
     */
    public static class Task implements DownloadTask {

        private final String mUrl;
        private String mPath;
        /**
         * Only takes effect when the server accepts ranges; otherwise a single part is used.
         */
        private int mThreadCount = 1;
        private final List<DownloadListener> mListeners = new CopyOnWriteArrayList<>();
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        private volatile DownloadStatus mStatus = DownloadStatus.WAITING;
        /**
         * Run number: start and pause increment it, and each thread keeps the number it was
         * started with; a mismatch means that run was paused or replaced.
         */
        private volatile int mRun;
        /**
         * -1 until prepare runs, and still -1 afterwards when the server sends no length; set to
         * the bytes written once a run completes.
         */
        private volatile long mTotalSize = -1;
        /**
         * Written by a failing worker and read by the coordinator only after every worker is
         * joined; just one error is kept, the last one written.
         */
        private volatile IOException mError;
        private boolean mRanged;
        // Each part covers bytes mFrom[i]..mTo[i] of the file, mDone[i] of them written so far.
        private long[] mFrom;
        private long[] mTo;
        private long[] mDone;
        /**
         * One lock per part, so workers of an old run and a new run never write the same part at
         * the same time.
         */
        private Object[] mLocks;
        /**
         * Last whole percent posted, so onProgress goes out only when the integer percent changes.
         */
        private int mLastProgress = -1;

        private Task(String url) {
            mUrl = url;
        }

        public Task setPath(String path) {
            mPath = path;
            return this;
        }

        public Task setThreadCount(int count) {
            mThreadCount = Math.max(1, count);
            return this;
        }

        /**
         * Replaces every listener of the task; null removes them all.
         */
        public Task setListener(DownloadListener listener) {
            mListeners.clear();
            if (listener != null) {
                mListeners.add(listener);
            }
            return this;
        }

        @Override
        public void addListener(DownloadListener listener) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        @Override
        public DownloadStatus getStatus() {
            return mStatus;
        }

        public synchronized Task start() {
            // A task already downloading or completed is left alone; waiting, paused and failed
            // tasks start a new run.
            if (mStatus != DownloadStatus.DOWNLOADING && mStatus != DownloadStatus.COMPLETED) {
                mStatus = DownloadStatus.DOWNLOADING;
                // Captured before the thread starts, so this run's threads compare against this
                // exact number.
                int run = ++mRun;
                post(DownloadListener::onStart);
                new Thread(() -> download(run), "ezdownload").start();
            }
            return this;
        }

        public synchronized void pause() {
            if (mStatus == DownloadStatus.DOWNLOADING) {
                mStatus = DownloadStatus.SUSPEND;
                // Bumping the run makes workers stop at their next loop check and makes the
                // coordinator drop its result, so no onComplete or onError follows a pause.
                mRun++;
            }
        }

        /**
         * Goes on with a paused or failed task.
         */
        public void resume() {
            start();
        }

        public long getTotalSize() {
            return Math.max(mTotalSize, 0);
        }

        public long getCompleteSize() {
            long done = 0;
            long[] parts = mDone;
            if (parts != null) {
                for (long part : parts) {
                    done += part;
                }
            }
            return done;
        }

        /**
         * Progress on a 0 to 100 scale.
         */
        public float getProgress() {
            if (mStatus == DownloadStatus.COMPLETED) {
                return 100;
            }
            // Example: 2,500 of 10,000 bytes gives 25; with no known size it stays 0 until the
            // task completes.
            return mTotalSize > 0 ? getCompleteSize() * 100f / mTotalSize : 0;
        }

        private void download(int run) {
            try {
                // Parts are planned only once, so a resumed run keeps the same ranges and the byte
                // counts already written.
                if (mDone == null) {
                    prepare();
                }
                // Cleared before the workers start, so an error from an earlier run cannot fail
                // this one.
                mError = null;
                Thread[] workers = new Thread[mDone.length];
                for (int i = 0; i < workers.length; i++) {
                    int part = i;
                    workers[i] = new Thread(() -> downloadPart(part, run), "ezdownload-" + i);
                    workers[i].start();
                }
                for (Thread worker : workers) {
                    worker.join();
                }
                synchronized (this) {
                    // A pause or newer start during this run wins, and this run's outcome is
                    // dropped without posting any event.
                    if (run != mRun) {
                        return;
                    }
                    if (mError != null) {
                        throw mError;
                    }
                    // When the server gave no length, this records the real size, so getTotalSize
                    // and getProgress reflect it.
                    mTotalSize = getCompleteSize();
                    mStatus = DownloadStatus.COMPLETED;
                }
                post(listener -> listener.onProgress(100));
                post(DownloadListener::onComplete);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (run != mRun) {
                        return;
                    }
                    mStatus = DownloadStatus.FAILED;
                }
                post(DownloadListener::onError);
            }
        }

        /**
         * Asks for the size and whether ranges are taken, and splits the file into parts.
         */
        private void prepare() throws IOException {
            HttpURLConnection connection = open();
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + mUrl);
            }
            long length = connection.getContentLengthLong();
            // Ranged parts need a known positive length; a missing length, or a server without
            // byte ranges, gives one whole-file part.
            mRanged = length > 0 && "bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges"));
            connection.disconnect();

            File file = new File(mPath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // Presizing the file lets parts write at their offsets in any order; an unknown
                // length leaves it empty.
                out.setLength(Math.max(length, 0));
            }
            // There are never more parts than bytes, so each part covers at least one byte.
            int parts = mRanged ? (int) Math.min(mThreadCount, length) : 1;
            long[] from = new long[parts];
            long[] to = new long[parts];
            mLocks = new Object[parts];
            for (int i = 0; i < parts; i++) {
                // Example: length 10 in 3 parts gives ranges 0-2, 3-5 and 6-9; with an unknown
                // length the single part runs from 0 to -1, an open end.
                from[i] = length * i / parts;
                to[i] = length > 0 ? length * (i + 1) / parts - 1 : -1;
                mLocks[i] = new Object();
            }
            mFrom = from;
            mTo = to;
            mTotalSize = length;
            mDone = new long[parts];
        }

        private void downloadPart(int i, int run) {
            // A worker of an earlier run still on this part stops at its next read.
            synchronized (mLocks[i]) {
                try {
                    // For the open-ended part this is 0 (-1 - 0 + 1), and the end check below
                    // skips that part because mTo is negative.
                    long size = mTo[i] - mFrom[i] + 1;
                    // A part finished in an earlier run sends no request.
                    if (mRanged && mDone[i] == size) {
                        return;
                    }
                    if (!mRanged) {
                        // Without ranges the file starts over.
                        mDone[i] = 0;
                    }
                    HttpURLConnection connection = open();
                    if (mRanged) {
                        connection.setRequestProperty("Range", "bytes=" + (mFrom[i] + mDone[i]) + "-" + mTo[i]);
                    }
                    int code = connection.getResponseCode();
                    // A ranged request must get 206; a plain 200 would send the whole file from
                    // byte 0 into this part's offset.
                    if (code / 100 != 2 || (mRanged && code != HttpURLConnection.HTTP_PARTIAL)) {
                        throw new IOException("HTTP " + code + " " + mUrl);
                    }
                    try (InputStream in = connection.getInputStream();
                         RandomAccessFile out = new RandomAccessFile(mPath, "rw")) {
                        if (!mRanged) {
                            // A non-ranged run rewrites the file from the start, so bytes left by
                            // a longer earlier attempt are cut off.
                            out.setLength(0);
                        }
                        out.seek(mFrom[i] + mDone[i]);
                        byte[] buffer = new byte[16 * 1024];
                        int n;
                        // The run check comes before each read, so a paused worker writes at most
                        // the buffer it already holds and then stops.
                        while (run == mRun && (n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            mDone[i] += n;
                            notifyProgress();
                        }
                    }
                    // A paused worker's short part is not an error; only the current run reports
                    // it, and resume fetches the rest.
                    if (run == mRun && mTo[i] >= 0 && mDone[i] != size) {
                        throw new IOException("Short download " + mDone[i] + "/" + size + " " + mUrl);
                    }
                } catch (IOException e) {
                    mError = e;
                }
            }
        }

        private HttpURLConnection open() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            return connection;
        }

        /**
         * Synchronized so concurrent workers do not race on mLastProgress.
         */
        private synchronized void notifyProgress() {
            float progress = getProgress();
            if ((int) progress != mLastProgress) {
                mLastProgress = (int) progress;
                post(listener -> listener.onProgress(progress));
            }
        }

        private void post(Consumer<DownloadListener> event) {
            mHandler.post(() -> {
                for (DownloadListener listener : mListeners) {
                    event.accept(listener);
                }
            });
        }
    }
}
