package cn.garlavik.aq.core.engine.remote;

import static cn.garlavik.aq.module.analyse.AnalyseActivityTest.waitFor;
import static cn.garlavik.aq.module.analyse.AnalyseActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.R;
import cn.garlavik.aq.common.sgf.SgfParser;
import cn.garlavik.aq.common.sgf.SGFMove;
import cn.garlavik.aq.module.battle.BattleActivity;
import cn.garlavik.aq.module.common.GameConfig;
import cn.garlavik.aq.module.hawkeye.HawkEyeListActivity;
import cn.garlavik.aq.module.hawkeye.HawkEyeTask;
import cn.garlavik.aq.module.hawkeye.HawkEyeTaskManager;
import cn.garlavik.aq.module.main.BattlePresenter;
import cn.garlavik.aq.util.SettingsUtils;
import cn.garlavik.aq.view.PlusMinusEditText;
import cn.garlavik.aq.core.engine.AnalyseListener;
import cn.garlavik.aq.core.engine.Analyser;
import cn.garlavik.aq.module.analyse.AnalyseActivity;
import cn.garlavik.aq.module.common.HiddenFeatures;
import cn.garlavik.aq.module.main.AnalysePresenter;
import cn.garlavik.aq.module.main.PlayModeController;
import cn.garlavik.aq.module.main.ReviewModeController;
import cn.garlavik.aq.module.play.PlayActivity;
import cn.garlavik.aq.module.review.ReviewActivity;
import cn.garlavik.lib.board.BoardView;
import cn.garlavik.lib.board.Intersection;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.util.FileUtil;
import cn.garlavik.lib.gtp.GtpEngine;
import cn.garlavik.aq.testing.EngineFiles;

import org.apache.sshd.common.channel.PtyMode;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.shell.InvertedShell;
import org.apache.sshd.server.shell.ProcessShell;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The remote engine against this machine: a local SSH server whose shell starts in a temp folder and
 * runs the typed command (Debian's leela-zero), with SFTP into the same folder.
 * The shell is bash: it reads its input line by line, as a login shell on a terminal does, so the GTP lines sent
 * after the command reach the engine (dash reads ahead from a pipe and would run them itself); its errors join its
 * output, as on a terminal, so the engine's "NN eval" lines come through.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteEngineTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SshServer sshd;
    private File dir;

    @Before
    public void startServer() throws Exception {
        // Holds the host key, the weight, uploaded records and gtp.log; it is both the shell's
        // folder and the SFTP root.
        dir = Files.createTempDirectory("aq-ssh").toFile();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 takes a free port; the configs read it back with getPort.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(dir, "host.key").toPath()));
        // Only aq/secret logs in; config("wrong") gives a failing login.
        sshd.setPasswordAuthenticator((user, password, session) -> "aq".equals(user) && "secret".equals(password));
        // exec replaces sh with bash, so the session's input goes straight to bash in the temp
        // folder.
        sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-c", "cd '" + dir + "' && exec /bin/bash 2>&1") {
            @Override
            protected InvertedShell createInvertedShell(ChannelSession channel) {
                // a plain pipe: no terminal translation of the lines
                return new ProcessShell(resolveEffectiveCommand(channel, getCommand(), getElements())) {
                    @Override
                    protected Map<PtyMode, Integer> resolveShellTtyOptions(Map<PtyMode, Integer> modes) {
                        // No terminal modes are applied, so lines pass through unchanged.
                        return Collections.emptyMap();
                    }
                };
            }
        });
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // SFTP paths resolve inside the temp folder, where the shell runs the engine.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir.toPath()));
        sshd.start();
    }

    @After
    public void stopServer() throws Exception {
        sshd.stop(true);
    }

    /** What the user types in a remote panel, with a game to upload. */
    private static final String COMMAND = "/usr/lib/leelaz/bin/leelaz --cpu-only -g -t 1 --noponder -w weight.gz";

    private RemoteConfig config(String password) throws Exception {
        File weight = new File(dir, "weight.gz");
        // COMMAND loads weight.gz from the shell's folder, so the weight must be in dir.
        FileUtil.copyRawResource(context, weight, R.raw.leelaz_default_weight);
        File sgf = new File(context.getFilesDir(), "position.sgf");
        try (FileWriter w = new FileWriter(sgf)) {
            // Three moves on a 19 board; the review test waits for the title to show move 4.
            w.write("(;GM[1]FF[4]SZ[19]KM[7.5];B[pd];W[dp];B[pp])");
        }
        RemoteConfig config = new RemoteConfig();
        config.mHost = "127.0.0.1";
        config.mPort = sshd.getPort();
        config.mUserName = "aq";
        config.mPassword = password;
        config.mCommand = COMMAND;
        config.mSGFPath = sgf.getAbsolutePath();
        return config;
    }

    @Test
    public void wrongPasswordClosesTheAnalyser() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Analyser analyser = new RemoteLeelaAnalyser(activity, config("wrong"));
        // Two closes are awaited, one for each startAnalyser call.
        CountDownLatch closed = new CountDownLatch(2);
        analyser.addClientListener(new AnalyseListener() {
            @Override
            public void onClose(GtpEngine engine) {
                closed.countDown();
            }
        });
        // started again after the failed connect, it tries once more
        analyser.startAnalyser();
        analyser.startAnalyser();
        try {
            assertTrue(closed.await(60, TimeUnit.SECONDS));
            assertFalse(analyser.isReady());
        } finally {
            analyser.destroy();
        }
    }

    /**
     * Opens the dialog behind the button, picks the remote panel at the position of the engine spinner, fills it as
     * the user does (this machine's SSH server) and starts; returns the screen's intent.
     */
    private Intent startRemote(View button, int spinner, int position, String command) {
        button.performClick();
        // Runs the main looper so the click's dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // Runs the looper again so the chosen panel is in place before its fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.host_edit)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.port_edit)).setText(String.valueOf(sshd.getPort()));
        ((EditText) dialog.findViewById(R.id.name_edit)).setText("aq");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("secret");
        ((EditText) dialog.findViewById(R.id.command_edit)).setText(command);
        PlusMinusEditText time = dialog.findViewById(R.id.time_edit);
        // Not every panel has a time field.
        if (time != null) {
            time.setNumber(1);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen the positive button starts, read from the host activity.
        return shadowOf((Activity) button.getContext()).getNextStartedActivity();
    }

    /**
     * With the hidden SSH code on, the AI page's analysis dialog offers the remote panel; filled in, it opens the
     * analysis screen, and Leela over SSH fills the candidate list.
     */
    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    public void remotePanelOpensTheAnalysisScreenWithLeelaOverSsh() throws Exception {
        config("secret");
        HiddenFeatures.handleHiddenCode("//7%");
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.setContentView(R.layout.fragment_ai);
        new AnalysePresenter(host, null);
        Intent intent = startRemote(host.findViewById(R.id.analyse_mode), R.id.engine, 2, COMMAND);
        assertEquals(AnalyseActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<AnalyseActivity> controller = Robolectric.buildActivity(AnalyseActivity.class, intent);
        AnalyseActivity screen = controller.setup().visible().get();
        try {
            Button pause = screen.findViewById(R.id.pause);
            String analyse = screen.getString(R.string.analyse);
            // The pause button reads the analyse text once the engine is up.
            waitFor("the engine", () -> analyse.contentEquals(pause.getText()));
            pause.performClick();
            RecyclerView table = screen.findViewById(R.id.table);
            // More than one row must show before the candidates count as arrived.
            waitFor("candidates", () -> table.getAdapter().getItemCount() > 1);
        } finally {
            screen.finish();
            controller.pause().stop().destroy();
        }
    }

    /** The play dialog's remote panel starts a game on the play screen, and Leela over SSH answers the human's move. */
    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    public void remotePanelPlaysAgainstTheHumanOverSsh() throws Exception {
        config("secret");
        HiddenFeatures.handleHiddenCode("//7%");
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.setContentView(R.layout.fragment_ai);
        new PlayModeController(host, null);
        // -p 1 keeps leelaz to one playout, so its answer comes quickly.
        Intent intent = startRemote(host.findViewById(R.id.play_mode), R.id.engine, 4, COMMAND + " -p 1");
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent);
        PlayActivity screen = controller.setup().visible().get();
        try {
            BoardView board = screen.findViewById(R.id.board);
            // The engine is connected and the human is to play once the title reads Move 1.
            waitFor("the human's turn", () -> String.valueOf(screen.getSupportActionBar().getTitle()).startsWith("Move 1"));
            Intersection d16 = new Intersection(3, 3);
            // The same point is tapped twice.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                touch(board, d16, action);
            }
            // Move 3 in the title means the engine answered the human's move.
            waitFor("the engine's answer", () -> String.valueOf(screen.getSupportActionBar().getTitle()).startsWith("Move 3"));
        } finally {
            screen.finish();
            controller.pause().stop().destroy();
        }
    }

    /**
     * The review dialog's remote panel on a loaded record: the record is uploaded by SFTP and loaded with loadsgf, the
     * review screen shows its moves, and Leela over SSH analyses.
     */
    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    public void remotePanelReviewsTheRecordOverSsh() throws Exception {
        RemoteConfig record = config("secret");
        HiddenFeatures.handleHiddenCode("//7%");
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.setContentView(R.layout.fragment_ai);
        ReviewModeController review = new ReviewModeController(host, null);
        review.setSgf(SgfParser.parse(new File(record.mSGFPath)));
        review.setSgfPath(record.mSGFPath);
        // what reaches the engine is kept in gtp.log
        Intent intent = startRemote(host.findViewById(R.id.review_mode), R.id.engine, 2, "tee gtp.log | " + COMMAND);
        assertEquals(ReviewActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<ReviewActivity> controller = Robolectric.buildActivity(ReviewActivity.class, intent);
        ReviewActivity screen = controller.setup().visible().get();
        try {
            Button pause = screen.findViewById(R.id.pause);
            String analyse = screen.getString(R.string.analyse);
            waitFor("the engine", () -> analyse.contentEquals(pause.getText()));
            // the record reached the far side by SFTP, under the name that loadsgf reads
            assertEquals(new String(Files.readAllBytes(new File(record.mSGFPath).toPath())),
                    new String(Files.readAllBytes(new File(dir, "AQ_SSH_TMP.sgf").toPath())));
            waitFor("the last move", () -> screen.getSupportActionBar().getTitle().toString().startsWith(
                    screen.getString(R.string.move_number, 4)));
            pause.performClick();
            RecyclerView table = screen.findViewById(R.id.table);
            waitFor("candidates", () -> table.getChildCount() > 1);
            // the loaded record's moves are not played to the engine a second time
            assertFalse(new String(Files.readAllBytes(new File(dir, "gtp.log").toPath())).contains("play "));
        } finally {
            screen.finish();
            controller.pause().stop().destroy();
        }
    }

    /** The battle dialog's remote panel plays black over SSH against Ray (gnugo here) on the battle screen. */
    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    public void remotePanelPlaysABattleOverSsh() throws Exception {
        config("secret");
        HiddenFeatures.handleHiddenCode("//7%");
        // The other side's engine needs its files installed.
        EngineFiles.installPachiAndRayFiles();
        SettingsUtils.putInt("KEY_BATTLE_ENGINEfalse", 2);
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.setContentView(R.layout.fragment_ai);
        new BattlePresenter(host, null);
        Intent intent = startRemote(host.findViewById(R.id.battle_mode), R.id.black_engine, 4, COMMAND + " -p 1");
        assertEquals(BattleActivity.class.getName(), intent.getComponent().getClassName());
        // The black side must be the remote engine.
        assertTrue(((GameConfig) intent.getSerializableExtra("KEY_CONFIG")).mBlackConfig instanceof RemoteConfig);

        ActivityController<BattleActivity> controller = Robolectric.buildActivity(BattleActivity.class, intent);
        BattleActivity screen = controller.setup().visible().get();
        try {
            // Move 5 in the title means both sides have played twice.
            waitFor("two rounds", () -> screen.getTitleText().startsWith(screen.getString(R.string.move_number, 5)));
        } finally {
            screen.finish();
            controller.pause().stop().destroy();
        }
    }

    /** The hawk-eye dialog's remote panel checks a queued game move after move with Leela over SSH. */
    @Test
    public void remotePanelChecksAQueuedGameOverSsh() throws Exception {
        RemoteConfig record = config("secret");
        HiddenFeatures.handleHiddenCode("//7%");
        Intent intent = new Intent(context, HawkEyeListActivity.class);
        intent.putExtra("KEY_SGF", SgfParser.parse(new File(record.mSGFPath)));
        HawkEyeListActivity list = Robolectric.buildActivity(HawkEyeListActivity.class, intent).setup().get();
        List<HawkEyeTask> tasks = HawkEyeTaskManager.getInstance().getTasks();
        // The newest task is the game queued by this screen.
        HawkEyeTask task = tasks.get(tasks.size() - 1);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Measured and laid out so the recycler has view holders to look up.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        // row 0 is the ad header
        startRemote(recycler.findViewHolderForAdapterPosition(tasks.size()).itemView.findViewById(R.id.state), R.id.engine, 2, COMMAND);
        try {
            waitFor("the checked game", task::isAnalysed);
            for (SGFMove move : task.mSGF.getMovesWithoutPass()) {
                // Every move but the passes must have been checked.
                assertFalse(move.mHeatMap.isEmpty());
            }
        } finally {
            // The task manager is shared, so the task is removed to keep it out of other tests.
            HawkEyeTaskManager.getInstance().removeTask(task);
            list.finish();
        }
    }
}
