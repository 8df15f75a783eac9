package cn.garlavik.aq.core.engine.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.garlavik.aq.R;
import cn.garlavik.aq.core.engine.AnalyseListener;
import cn.garlavik.aq.core.engine.Analyser;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.util.FileUtil;
import cn.garlavik.lib.gtp.GtpEngine;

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

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The remote engine against this machine: a local SSH server whose shell starts in a temp folder and
 * runs the typed command (Debian's leela-zero), with SFTP into the same folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteEngineTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SshServer sshd;
    private File dir;

    @Before
    public void startServer() throws Exception {
        dir = Files.createTempDirectory("aq-ssh").toFile();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(dir, "host.key").toPath()));
        sshd.setPasswordAuthenticator((user, password, session) -> "aq".equals(user) && "secret".equals(password));
        sshd.setShellFactory(new ProcessShellFactory("/bin/sh", "/bin/sh", "-c", "cd '" + dir + "' && exec /bin/sh") {
            @Override
            protected InvertedShell createInvertedShell(ChannelSession channel) {
                // a plain pipe: no terminal translation of the lines
                return new ProcessShell(resolveEffectiveCommand(channel, getCommand(), getElements())) {
                    @Override
                    protected Map<PtyMode, Integer> resolveShellTtyOptions(Map<PtyMode, Integer> modes) {
                        return Collections.emptyMap();
                    }
                };
            }
        });
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir.toPath()));
        sshd.start();
    }

    @After
    public void stopServer() throws Exception {
        sshd.stop(true);
    }

    /** What the user types in a remote panel, with a game to upload. */
    private RemoteConfig config(String password) throws Exception {
        File weight = new File(dir, "weight.gz");
        FileUtil.copyRawResource(context, weight, R.raw.leelaz_default_weight);
        File sgf = new File(context.getFilesDir(), "position.sgf");
        try (FileWriter w = new FileWriter(sgf)) {
            w.write("(;GM[1]FF[4]SZ[19]KM[7.5];B[pd];W[dp];B[pp])");
        }
        RemoteConfig config = new RemoteConfig();
        config.mHost = "127.0.0.1";
        config.mPort = sshd.getPort();
        config.mUserName = "aq";
        config.mPassword = password;
        config.mCommand = "/usr/lib/leelaz/bin/leelaz --cpu-only -g -t 1 -v 2 --noponder -w weight.gz";
        config.mSGFPath = sgf.getAbsolutePath();
        return config;
    }

    @Test
    public void wrongPasswordClosesTheAnalyser() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Analyser analyser = new RemoteLeelaAnalyser(activity, config("wrong"));
        CountDownLatch closed = new CountDownLatch(1);
        analyser.addClientListener(new AnalyseListener() {
            @Override
            public void onClose(GtpEngine engine) {
                closed.countDown();
            }
        });
        analyser.startAnalyser();
        try {
            assertTrue(closed.await(60, TimeUnit.SECONDS));
            assertFalse(analyser.isReady());
        } finally {
            analyser.destroy();
        }
    }
}
