/*
 * Runs the JDK's built-in HTTP server inside the test JVM so that the app's downloads reach local
 * files. start binds the server, and every request then goes through serve, which maps the path to
 * a file under the root and answers through send. One server holds the fixed port, so each start
 * needs a matching stop before the next start.
 */
package com.syreria.app.remoteshooter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The stand-in for the cloud bucket: a static file server on 127.0.0.1:8080 (the S3_URL in
 * res/xml/config.xml) that serves the data files under stubs/cloud/ at their URL paths, for example
 * GET /camera_remote/camera_info.json. A file gives 200 with its bytes, anything else 404. A
 * "Range: bytes=N-" or "bytes=N-M" header, which the firmware download sends, gives 206 with that
 * part of the file.
 */
public class CloudServer {

    /**
     * A relative path, so it is resolved against the working directory that the tests run in.
     */
    private static final Path ROOT = Paths.get("stubs", "cloud");

    private final HttpServer server;

    private CloudServer(HttpServer server) {
        this.server = server;
    }

    public static CloudServer start() throws IOException {
        return start(ROOT);
    }

    /** Serves another folder laid out like stubs/cloud, for data that the shipped files do not hold. */
    public static CloudServer start(Path folder) throws IOException {
        // Made absolute and normalized so that the containment check in serve compares paths of
        // the same form.
        Path root = folder.toAbsolutePath().normalize();
        // Binding fails with an IOException if another server still holds port 8080.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        // The root context takes every path.
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return new CloudServer(server);
    }

    public void stop() {
        // A delay of 0 closes the server at once, freeing the port for the next test.
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        // Drops the leading slash so that resolve treats the path as relative. normalize then
        // folds any "..", so "/../x" lands outside the root and the startsWith check turns it into
        // a 404.
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        // Any method other than GET also gets 404, not 405.
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not Found".getBytes(), "text/plain");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only a single "bytes=N-" or "bytes=N-M" range is honoured. A suffix range such as
        // "bytes=-500", or a list of ranges, falls through to the whole file with 200.
        if (range == null || !range.matches("bytes=\\d+-\\d*")) {
            send(exchange, 200, data, type(file));
            return;
        }
        // The limit of -1 keeps the empty trailing part, so "200-" splits into ["200", ""].
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        long start = Long.parseLong(bounds[0]);
        // For a 1000-byte file, "bytes=200-" gives 200–999, and "bytes=900-2000" is clamped to
        // 900–999.
        long end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(bounds[1]), data.length - 1);
        if (start >= data.length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, new byte[0], "text/plain");
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        byte[] part = new byte[(int) (end - start + 1)];
        // The int casts hold, because both bounds now lie inside the array.
        System.arraycopy(data, (int) start, part, 0, part.length);
        send(exchange, 206, part, type(file));
    }

    private static String type(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        // Anything else, such as the .DAT firmware, is served as raw bytes.
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells the server there is no body, as for the 416 and for an empty file;
        // 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
