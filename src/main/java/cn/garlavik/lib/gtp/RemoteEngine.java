/*
 * Runs a GTP engine in an SSH shell through JSch. connect() opens the session, optionally uploads
 * an SGF file over SFTP, opens a shell, starts a reader thread and a disconnect monitor, then
 * types an optional cd and startCommand into the shell. sendCommand writes one command and waits
 * on lock until the reader sees a line starting with '=' or '?', or until the monitor, release()
 * or the reader's end posts "? " instead. Every output line goes to the log and the response
 * handler; only reply lines are returned.
 */
package cn.garlavik.lib.gtp;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import cn.garlavik.lib.base.BaseApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class RemoteEngine extends GtpEngine {

    protected String user;

    protected String password;

    protected int port;

    protected String host;

    protected String remoteDir;

    protected String localSgfPath;

    protected String startCommand;

    private Session session;

    private ChannelShell shell;

    private ChannelSftp sftp;

    private BufferedReader reader;

    private OutputStreamWriter writer;

    private Thread inputThread;

    private Thread monitorThread;

    /**
     * Guards writes and lastResponse; sendCommand waits on it, and the reader, the monitor and
     * release() notify it.
     */
    private final Object lock = new Object();

    /**
     * Latest reply line, or "? " after a disconnect or release so a waiting command sees a
     * failure.
     */
    private String lastResponse = "? ";

    /**
     * Once true, sendCommand fails at once without writing; connect() clears it for a new reader.
     */
    private boolean readerStopped;

    public RemoteEngine(String user, String password, String host, int port, String remoteDir, String startCommand, String localSgfPath) {
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
        this.remoteDir = remoteDir;
        this.startCommand = startCommand;
        this.localSgfPath = localSgfPath;
    }

    /**
     * Polls once a second until the session or shell drops, closes or reaches end of input, then
     * fails any waiting command and closes both.
     */
    private void waitForDisconnect() {
        while
        (session.isConnected()
                && shell.isConnected()
                && !shell.isClosed()
                && !shell.isEOF()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.e("GtpRemoteClient", "RemoteClient Suspend Disconnect:" + startCommand);
        synchronized (lock) {
            lastResponse = "? ";
            lock.notifyAll();
        }
        if (shell != null) {
            shell.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    private void readOutput() {
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (!session.isConnected() || !shell.isConnected()) {
                    break;
                }
                // An empty line maps to char 0 and is logged as other output.
                char firstChar = line.length() > 0 ? line.charAt(0) : 0;
                // For a reply spanning several lines, only its first line wakes the waiting
                // command; the rest is logged as other output.
                if (firstChar == '=' || firstChar == '?') {
                    Log.e("GtpRemoteClient", "> " + line);
                    addLog(new Pair<>(line, 2));
                    notifyLogUpdated();
                    notifyResponse(line);
                    synchronized (lock) {
                        lastResponse = line;
                        lock.notifyAll();
                    }
                } else {
                    Log.w("GtpRemoteClient", ": " + line);
                    addLog(new Pair<>(line, 3));
                    notifyLogUpdated();
                    notifyResponse(line);
                }
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // No answer comes any more: the command waiting for one, and any sent later, fails.
        synchronized (lock) {
            readerStopped = true;
            lastResponse = "? ";
            lock.notifyAll();
        }
    }

    @Override
    public String sendCommand(String command) {
        try {
            // Holding the lock from the write through wait() keeps the reader, which needs the
            // same lock to post a reply, from posting it before this thread waits.
            synchronized (lock) {
                if (readerStopped) {
                    return "? ";
                }
                Log.e("GtpRemoteClient", "RemoteClient Send: " + command);
                writer.write(command + "\n");
                writer.flush();
                addLog(new Pair<>(command, 1));
                notifyLogUpdated();
                lock.wait();
                // Returns the line posted last before waking, for example "= Q16" for genmove.
                return lastResponse;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "? ";
        }
    }

    @Override
    public void release() {
        super.release();
        Log.e("GtpRemoteClient", "RemoteClient Disconnect:" + startCommand);
        // Fails any waiting command before the channels are closed.
        synchronized (lock) {
            lastResponse = "? ";
            lock.notifyAll();
        }
        if (shell != null) {
            shell.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    @Override
    public boolean connect(String... args) {
        Log.e("GtpRemoteClient", "Connect:" + startCommand);
        try {
            JSch jsch = new JSch();
            // A host's first key is kept in known_hosts; later connects to it must show the same key.
            File knownHosts = new File(BaseApplication.instance.getFilesDir(), "known_hosts");
            knownHosts.createNewFile();
            jsch.setKnownHosts(knownHosts.getAbsolutePath());
            // known_hosts names a host on a port other than 22 as "[host]:port", so the lookup
            // uses that form; strict checking is on only when a key is already stored.
            HostKey[] keys = jsch.getHostKeyRepository().getHostKey(port == 22 ? host : "[" + host + "]:" + port, null);
            session = jsch.getSession(user, host, port);
            session.setConfig("StrictHostKeyChecking", keys != null && keys.length > 0 ? "yes" : "no");
            session.setConfig("TCPKeepAlive", "yes");
            session.setConfig("ServerAliveInterval", "60");
            session.setConfig("ServerAliveCountMax", "60");
            session.setPassword(password);
            session.connect();

            // Upload happens only when both a local SGF path and a remote directory are given.
            if (!TextUtils.isEmpty(localSgfPath) && !TextUtils.isEmpty(remoteDir)) {
                long st = System.currentTimeMillis();
                sftp = (ChannelSftp) session.openChannel("sftp");
                sftp.connect();
                File file = new File(localSgfPath);
                if (file.exists() && file.isFile()) {
                    try {
                        // A slash is added only when remoteDir lacks one: "dir" and "dir/" both
                        // give "dir/AQ_SSH_TMP.sgf".
                        String remote = remoteDir + (remoteDir.endsWith("/") ? "" : "/") + "AQ_SSH_TMP.sgf";
                        sftp.put(file.getAbsolutePath(), remote);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        sftp.disconnect();
                    }
                    Log.e("GtpRemoteClient", "RemoteClient Send SGF:" + localSgfPath + " Used Time:" + (System.currentTimeMillis() - st));
                }
            }

            shell = (ChannelShell) session.openChannel("shell");
            reader = new BufferedReader(new InputStreamReader(shell.getInputStream()));
            writer = new OutputStreamWriter(shell.getOutputStream());
            shell.connect();

            // Cleared before the new reader starts so commands after a reconnect are written
            // again.
            readerStopped = false;
            inputThread = new Thread(this::readOutput);
            inputThread.start();

            monitorThread = new Thread(this::waitForDisconnect);
            monitorThread.start();

            // Reflects only the SSH session and shell; whether startCommand launches an engine is
            // not checked.
            boolean connected = session.isConnected() && shell.isConnected();
            if (connected) {
                Log.e("GtpRemoteClient", "RemoteClient Connect Success:" + startCommand);
                if (!TextUtils.isEmpty(remoteDir)) {
                    // The cd and start lines are written without waiting for any reply.
                    writer.write("cd " + remoteDir + "\n");
                }
                writer.write(startCommand + "\n");
                writer.flush();
            } else {
                Log.e("GtpRemoteClient", "RemoteClient Connect Fail:" + startCommand);
            }
            return connected;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("GtpRemoteClient", "RemoteClient Connect Fail:" + startCommand);
            return false;
        }
    }

    @Override
    public String toString() {
        return "GtpRemoteClient\n" + startCommand;
    }
}
