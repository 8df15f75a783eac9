/*
 * Checks the analysis dialog's load path. The negative button opens a system chooser, and the
 * picked file's game opens on the analysis screen. The config carries the file's path and an
 * engine already registered for it.
 */
package cn.garlavik.aq.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SGF;
import cn.garlavik.aq.core.engine.AQEngineStarter;
import cn.garlavik.aq.module.analyse.AnalyseActivity;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.lib.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class AnalysePresenterTest {

    /**
     * The analysis dialog's load button picks a file with the system picker; the picked game opens on the analysis
     * screen with the chosen engine registered for it and the file's path handed to the engine.
     */
    @Test
    public void aPickedFileOpensOnTheAnalysisScreen() throws Exception {
        File sgf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.sgf");
        try (FileWriter w = new FileWriter(sgf)) {
            // Writes a two-move game, so the opened SGF must hold exactly two moves.
            w.write("(;GM[1]FF[4]SZ[19]KM[7.5];B[pd];W[dp])");
        }
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.setContentView(R.layout.fragment_ai);
        // The presenter binds to the host's fragment_ai views, with null passed as its second
        // argument.
        new AnalysePresenter(host, null);
        host.findViewById(R.id.analyse_mode).performClick();
        // Idling lets the dialog appear before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the dialog's load action.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // Returns the file as the chooser's result, which makes the presenter start the analysis
        // screen.
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sgf)));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AnalyseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, ((SGF) started.getSerializableExtra("KEY_SGF")).mMoves.size());
        GameConfig config = (GameConfig) started.getSerializableExtra("KEY_CONFIG");
        assertEquals(sgf.getAbsolutePath(), config.mSGFPath);
        // getEngine finds an engine for the config, so one was registered before the screen
        // opened.
        assertTrue(AQEngineStarter.getEngine(config.mAnalyseConfig) != null);
        // The dialog must be closed once the game is picked.
        assertTrue(!dialog.isShowing());
    }
}
