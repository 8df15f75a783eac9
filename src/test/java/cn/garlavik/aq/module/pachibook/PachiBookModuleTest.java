/*
 * Tests PachiBookModule as a task in the TaskManager queue, ahead of an action that sets wentOn.
 * It covers three cases: a missing book that is downloaded and unzipped after the prompt, a book
 * file already present, and a zip left on disk. wentOn is the only sign the queue moved past the
 * module. Each test therefore checks it after the module's dialogs and background work have had
 * time to run.
 */
package cn.garlavik.aq.module.pachibook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.core.engine.pachi.PachiBook;
import cn.garlavik.aq.testing.StandInWeb;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.task.TaskManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PachiBookModuleTest {

    private BaseActivity activity;
    /**
     * Set only by the action queued after the module; each test gets a new instance, so it starts
     * false.
     */
    private boolean wentOn;

    @BeforeClass
    public static void server() throws Exception {
        StandInWeb.ensureRunning();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    // As the Pachi setup panels queue it: the book first, then the action that starts the game.
    private void requestBook() {
        // clear drops tasks left by an earlier test, since TaskManager is one shared instance.
        TaskManager.getInstance().clear()
                .submitTask(new PachiBookModule(activity))
                .submitAction(() -> wentOn = true)
                .dispatch();
    }

    private void awaitWentOn() throws InterruptedException {
        // Up to 1000 rounds of 20 ms sleeps and main-looper idles, about 20 seconds; it returns
        // without failing, so tests assert wentOn afterwards.
        for (int i = 0; i < 1000 && !wentOn; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsAndUnzipsWhenMissing() throws Exception {
        requestBook();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitWentOn();
        // The download's progress dialog comes right after the prompt (the unzip one after it).
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Found by its place right after the prompt in the shown order, because the latest dialog
        // is the unzip one.
        ProgressDialog progress = (ProgressDialog) shown.get(shown.indexOf(prompt) + 1);

        assertTrue(wentOn);
        // Progress of 100 shows the download ran to its end; the unzipped book must match the data
        // file byte for byte, and the zip and temp file must be gone.
        assertEquals(100, progress.getProgress());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/pachi-book/book.dat")),
                Files.readAllBytes(Paths.get(PachiBook.getBookPath())));
        assertFalse(PachiBook.isBookZipReady());
        assertFalse(Files.exists(Paths.get(PachiBook.getBookTmpPath())));
    }

    @Test
    public void goesStraightOnWhenBookIsThere() throws Exception {
        // Content at the book path counts as present, so the queue goes on during dispatch with no
        // dialog and no waiting.
        Files.write(Paths.get(PachiBook.getBookPath()), "19 | Q16\n".getBytes());
        requestBook();

        assertTrue(wentOn);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unzipsLeftZipWithoutAskingAndGoesOn() throws Exception {
        // With the zip already there, the module unzips without the download prompt, so the latest
        // dialog is no AlertDialog.
        Files.copy(Paths.get("stubs/www/files.example/resources/Pachi/Book.zip"), Paths.get(PachiBook.getBookZipPath()));
        requestBook();
        awaitWentOn();

        assertTrue(wentOn);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(PachiBook.isBookReady());
        assertFalse(PachiBook.isBookZipReady());
    }
}
