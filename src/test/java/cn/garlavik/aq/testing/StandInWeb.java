package cn.garlavik.aq.testing;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;

/**
 * Points this JVM at the stand-in web server (stubs/server.sh) when the run did not, starting it
 * if needed, so tests that read the app's web sites work under a plain mvn test too.
 */
public class StandInWeb {

    public static synchronized void ensureRunning() throws IOException, InterruptedException {
        // A run that has already set a proxy is left as it is.
        if (System.getProperty("http.proxyHost") != null) {
            return;
        }
        // Empty output from "args" means no server is running. One is then started and stopped
        // when the JVM exits.
        String args = server("args");
        if (args.isEmpty()) {
            args = server("start");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    server("stop");
                } catch (Exception ignored) {
                }
            }));
        }
        // Each word is -Dname=value, and substring(2) drops the "-D". A word without '=' gives
        // indexOf -1 and throws.
        for (String arg : args.split("\\s+")) {
            int eq = arg.indexOf('=');
            System.setProperty(arg.substring(2, eq), arg.substring(eq + 1));
        }
    }

    private static String server(String command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("sh", "stubs/server.sh", command).redirectError(Redirect.INHERIT).start();
        // All output is read before waitFor, so the script cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Only a failed start is an error. Failed "args" or "stop" calls just return their output.
        if (process.waitFor() != 0 && command.equals("start")) {
            throw new IOException("stubs/server.sh start failed");
        }
        return out;
    }
}
