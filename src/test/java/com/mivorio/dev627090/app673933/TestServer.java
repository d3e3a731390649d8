/*
 * In-process HTTP server for tests that binds localhost port 38089 and starts listening as soon as
 * it is constructed. page() registers a content type, body and per-kilobyte pause under an exact
 * path, and screen() registers a screen's playlists, status page and song in one call. One handler
 * on "/" counts each request by path, then either answers 404 or streams the registered body in
 * 1024-byte chunks. Close it after each use to free the port, because a second instance cannot
 * bind it while the first is open.
 */
package com.mivorio.dev627090.app673933;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The web that the screens' remote tracks point at, on this machine's port 38089: remote
 * playlists, files, streams and SHOUTcast status pages. A path that is not set answers 404.
 */
final class TestServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Each entry is {content type, body bytes, Long pause}, and the handler casts by these
     * positions, so the pause has to arrive boxed as a Long.
     */
    private final java.util.Map<String, Object[]> pages = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, Integer> requests = new java.util.concurrent.ConcurrentHashMap<>();

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 38089), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Counted before the lookup, so requests answered with 404 are counted too.
            requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = (byte[]) page[1];
            exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
            // The exact length is sent up front, so the client gets a fixed-length response rather
            // than a chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                long pause = (Long) page[2];
                // Example: a 4096-byte body with a pause of 50 goes out as four 1024-byte writes
                // and takes about 200 ms, which lets a test watch a slow download in progress.
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    if (pause > 0) {
                        Thread.sleep(pause);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    TestServer page(String path, String type, byte[] body, long pauseMillisPerKilobyte) {
        pages.put(path, new Object[]{type, body, pauseMillisPerKilobyte});
        return this;
    }

    int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    TestServer page(String path, String type, String body) {
        return page(path, type, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    /**
     * Serves a screen's remote playlist with one live stream, the stream's status page and its
     * remote song.
     */
    TestServer screen(String screen) {
        page("/playlists/" + screen + ".m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + screen + " Live\nhttp://localhost:38089/streams/" + screen + "\n");
        page("/playlists/" + screen + ".pls", "audio/x-scpls", "[playlist]\nFile1=http://localhost:38089/streams/" + screen + "\nTitle1=" + screen + " Live\nNumberOfEntries=1\n");
        // The status page sits at one fixed path whatever the screen, so every call rewrites it
        // with the same content.
        page("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Song of the Hour</body></html>");
        page("/files/" + screen + "/song.ogg", "audio/ogg", new byte[4096], 0);
        return this;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
