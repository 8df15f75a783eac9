/*
 * Runs RayResourceGate as the first task in the shared TaskManager queue, followed by an action
 * that sets wentOn, against the local server started by StandInWeb. The test accepts the download
 * prompt and waits up to about 20 seconds for the queue to reach the action. It then checks that
 * the resources are ready, that a README is in the sim-params folder, and that the zip and temp
 * file are removed.
 */
package cn.garlavik.aq.module.ray;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.core.engine.ray.RayFiles;
import cn.garlavik.aq.testing.StandInWeb;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.task.TaskManager;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RayResourceGateTest {

    /**
     * Set only by the queued action, so true means the gate let the queue go on.
     */
    private boolean wentOn;

    @BeforeClass
    public static void server() throws Exception {
        StandInWeb.ensureRunning();
    }

    @Test
    public void downloadsAndUnzipsWhenMissing() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        TaskManager.getInstance().clear()
                .submitTask(new RayResourceGate(activity))
                .submitAction(() -> wentOn = true)
                .dispatch();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each round sleeps 20 ms so the background download and unzip can progress, then idles
        // the main looper to run what they posted.
        for (int i = 0; i < 1000 && !wentOn; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(wentOn);
        assertTrue(RayFiles.isReady());
        assertTrue(new File(RayFiles.getSimParamsPath(), "README").isFile());
        assertFalse(RayFiles.isResourceZipReady());
        assertFalse(new File(RayFiles.getResourceTmpPath()).exists());
    }
}
