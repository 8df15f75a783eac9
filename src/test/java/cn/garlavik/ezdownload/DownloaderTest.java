/*
 * Robolectric tests of Downloader against files served by the local web server, which
 * StandInWeb.ensureRunning sets up once per class. A recording listener writes callback names to
 * events and progress values to progress, and awaitEnd polls until a complete or error event
 * arrives. One test splits a download over three threads and compares the result byte for byte
 * with the served file. The other asks for a file the server does not have.
 */
package cn.garlavik.ezdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.garlavik.aq.testing.StandInWeb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so these lists start empty in every test.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Float> progress = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        // Runs before any test so the URLs used below reach the served files.
        StandInWeb.ensureRunning();
    }

    private DownloadListener recorder() {
        return new DownloadListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(float value) {
                progress.add(value);
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onError() {
                events.add("error");
            }
        };
    }

    /**
     * Sleeps 20 ms and idles the main looper, letting callbacks posted there run, up to 1000
     * times, about 20 s in all. On timeout it returns quietly and leaves the asserts to fail.
     */
    private void awaitEnd() throws InterruptedException {
        for (int i = 0; i < 1000 && !events.contains("complete") && !events.contains("error"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsInPartsWithProgress() throws Exception {
        // The sub folder does not exist yet, so the download is expected to create it.
        File file = new File(folder.getRoot(), "sub/Book.tmp");
        Downloader.Task task = Downloader.download("https://files.example/resources/Pachi/Book.zip")
                .setPath(file.getPath())
                .setThreadCount(3)
                .setListener(recorder())
                .start();
        awaitEnd();

        assertEquals(List.of("start", "complete"), events);
        // The last progress value is 100, and the values never drop even though parts finish on
        // three threads.
        assertEquals(100f, progress.get(progress.size() - 1), 0);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        byte[] served = Files.readAllBytes(Paths.get("stubs/www/files.example/resources/Pachi/Book.zip"));
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        // Once the download is done, both the total size and the completed size equal the served
        // file's length.
        assertEquals(served.length, task.getTotalSize());
        assertEquals(served.length, task.getCompleteSize());
        assertEquals(DownloadStatus.COMPLETED, task.getStatus());
    }

    @Test
    public void missingFileReportsError() throws Exception {
        Downloader.Task task = Downloader.download("https://files.example/resources/Pachi/Missing.zip")
                .setPath(new File(folder.getRoot(), "Missing.tmp").getPath())
                .setListener(recorder())
                .start();
        awaitEnd();

        // A missing file gives start and then error, with no complete.
        assertEquals(List.of("start", "error"), events);
        assertEquals(DownloadStatus.FAILED, task.getStatus());
    }
}
