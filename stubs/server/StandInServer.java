// Stands in for the web sites the app reads and downloads from (they can't be reached here).
// A JDK-only HTTP proxy on 127.0.0.1: it answers every request itself from files laid out as
// ROOT/<host>/<path>, for plain proxied GETs and for https through CONNECT, where it ends TLS
// with the key store it is given. Run: java StandInServer.java ROOT KEYSTORE PASSWORD PORTFILE
// (stubs/server.sh does this). The file for /a/b?q is ROOT/<host>/a/b?q if present, else
// ROOT/<host>/a/b; a folder serves its index.html. Range requests and HEAD are answered.

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StandInServer {

    private static Path root;
    private static SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        root = Paths.get(args[0]).toAbsolutePath();
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();

        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Path portFile = Paths.get(args[3]);
        // The port goes to a side file first and is then renamed onto PORTFILE atomically, so a
        // process waiting for PORTFILE never reads a half-written number.
        Files.write(Paths.get(args[3] + ".new"), String.valueOf(server.getLocalPort()).getBytes());
        Files.move(Paths.get(args[3] + ".new"), portFile, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            Map<String, String> headers = new HashMap<>();
            String[] line = readRequest(in, headers);
            if (line == null) {
                return;
            }
            if (line[0].equals("CONNECT")) {
                String host = line[1].substring(0, line[1].lastIndexOf(':'));
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // Unlike a proxy that tunnels, this server ends the TLS itself with the key
                // store's key, so the client sees that certificate and not the real host's.
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, 443, true);
                ssl.setUseClientMode(false);
                try (SSLSocket inner = ssl) {
                    headers.clear();
                    line = readRequest(inner.getInputStream(), headers);
                    if (line != null) {
                        // Only one request is read per connection, and every answer says
                        // Connection: close, so a client must reconnect for each further request.
                        answer(line, headers, host, inner.getInputStream(), inner.getOutputStream());
                    }
                }
            } else {
                String host = headers.get("host");
                answer(line, headers, host, in, s.getOutputStream());
            }
        } catch (IOException e) {
            System.err.println("stand-in server: " + e);
        }
    }

    // Reads the request line and headers byte by byte (nothing is buffered past them).
    private static String[] readRequest(InputStream in, Map<String, String> headers) throws IOException {
        String first = readLine(in);
        if (first == null || first.isEmpty()) {
            return null;
        }
        String header;
        while ((header = readLine(in)) != null && !header.isEmpty()) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
        }
        return first.split(" ");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void answer(String[] line, Map<String, String> headers, String host, InputStream in, OutputStream out)
            throws IOException {
        String target = line[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            host = target.substring(target.indexOf("//") + 2, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        if (host != null && host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        // A request body (e.g. a POST query) is read and dropped: the answer is the file.
        long length = headers.containsKey("content-length") ? Long.parseLong(headers.get("content-length")) : 0;
        for (long i = 0; i < length && in.read() != -1; i++) {
        }
        Path file = find(host, target);
        System.err.println("stand-in server: " + line[0] + " " + host + target + (file == null ? " -> 404" : ""));
        if (file == null) {
            byte[] body = "Not found\n".getBytes(StandardCharsets.US_ASCII);
            out.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            return;
        }
        long size = Files.size(file);
        long from = 0;
        long to = size - 1;
        String status = "200 OK";
        String range = headers.get("range");
        // A single range such as bytes=100-199 gives 206 with those 100 bytes, and bytes=-100
        // gives the last 100 bytes; a list of ranges falls back to the whole file with 200.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).split("-", -1);
            from = ends[0].isEmpty() ? size - Long.parseLong(ends[1]) : Long.parseLong(ends[0]);
            to = ends[0].isEmpty() || ends[1].isEmpty() ? size - 1 : Math.min(Long.parseLong(ends[1]), size - 1);
            status = "206 Partial Content";
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Content-Type: ").append(type(file)).append("\r\n")
                .append("Content-Length: ").append(to - from + 1).append("\r\n")
                .append("Accept-Ranges: bytes\r\nConnection: close\r\n");
        if (status.startsWith("206")) {
            head.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(size).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
        if (!line[0].equals("HEAD")) {
            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                raf.seek(from);
                byte[] buffer = new byte[8192];
                long left = to - from + 1;
                int n;
                while (left > 0 && (n = raf.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        }
        out.flush();
    }

    private static Path find(String host, String target) {
        if (host == null) {
            return null;
        }
        String path = URLDecoder.decode(target.replace("+", "%2B"), StandardCharsets.UTF_8);
        int query = path.indexOf('?');
        String[] candidates = query < 0 ? new String[]{path} : new String[]{path, path.substring(0, query)};
        for (String candidate : candidates) {
            Path file = root.resolve(host.toLowerCase(Locale.ROOT)).resolve(candidate.replaceFirst("^/+", "")).normalize();
            if (Files.isDirectory(file)) {
                file = file.resolve("index.html");
            }
            // The normalized path must stay under ROOT, so a target that climbs out of it, such as
            // /../../x, gives 404.
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    private static String type(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html";
        } else if (name.endsWith(".json")) {
            return "application/json";
        } else if (name.endsWith(".txt") || name.endsWith(".sgf")) {
            return "text/plain";
        } else if (name.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }
}
