package cn.garlavik.lib.gtp;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An engine run as a native program that speaks GTP on its standard input and output. The
 * first line of an answer ("=" or "?") is the reply to a command; every other line, and all
 * of its error output (where engines print their analysis), goes to the log and the
 * ResponseHandler.
 */
public abstract class GtpProgram extends GtpEngine {

    private static final String TAG = "GtpProgram";

    private Process process;

    private Writer writer;

    /**
     * Only answer lines from standard output land here, one per command, taken in order by
     * sendCommand.
     */
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();

    /**
     * @return the program to run
     */
    public abstract File getEngineFile();

    /**
     * True by default; subclasses may override it.
     */
    public boolean canLoadSgf() {
        return true;
    }

    @Override
    public boolean connect(String... args) {
        File file = getEngineFile();
        List<String> command = new ArrayList<>();
        command.add(file.getAbsolutePath());
        command.addAll(Arrays.asList(args));
        try {
            // Runs in the engine's own directory, so files it opens by relative path resolve next
            // to it.
            process = new ProcessBuilder(command).directory(file.getParentFile()).start();
        } catch (IOException e) {
            Log.e(TAG, "Start failed: " + command, e);
            return false;
        }
        writer = new OutputStreamWriter(process.getOutputStream());
        // Drops lines left from an earlier run, so the first command isn't answered by a stale
        // reply.
        replies.clear();
        InputStream out = process.getInputStream();
        InputStream err = process.getErrorStream();
        // Both streams are drained on their own threads, so neither pipe fills up and stalls the
        // program.
        new Thread(() -> readOutput(out, true)).start();
        new Thread(() -> readOutput(err, false)).start();
        return true;
    }

    private void readOutput(InputStream stream, boolean replies) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only standard output lines starting with = or ? are replies; they are logged
                // with 2, other output with 3, sent commands with 1.
                boolean reply = replies && (line.startsWith("=") || line.startsWith("?"));
                addLog(new Pair<>(line, reply ? 2 : 3));
                notifyLogUpdated();
                notifyResponse(line);
                if (reply) {
                    this.replies.offer(line);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Output closed", e);
        }
        if (replies) {
            // the program is gone: nothing waits for an answer any more
            this.replies.offer("? ");
        }
    }

    @Override
    public synchronized String sendCommand(String command) {
        if (process == null || writer == null) {
            // When not connected, the answer looks like a failed command.
            return "? ";
        }
        try {
            addLog(new Pair<>(command, 1));
            notifyLogUpdated();
            writer.write(command + "\n");
            writer.flush();
            // Blocks until a reply line arrives; if the program exits, the reader queues "? " so
            // this returns.
            return replies.take();
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "Send failed: " + command, e);
            return "? ";
        }
    }

    @Override
    public void release() {
        super.release();
        if (process != null) {
            try {
                // Asks the program to quit, then destroys it whether or not it did.
                writer.write("quit\n");
                writer.flush();
            } catch (IOException e) {
                // already gone
            }
            process.destroy();
            // With process null, later commands answer "? " at once.
            process = null;
        }
    }
}
