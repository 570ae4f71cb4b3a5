/*
 * Stand-in for the station's media host as a listener's network reaches it: the episode files
 * under stubs/server/data/media come at a steady pace (8 KB every 100 ms, about a second for an
 * episode here), so a download runs long enough to watch its progress or cancel it midway. A test
 * may slow the pace further.
 */
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;

public final class PacedMedia {

    private static final int CHUNK = 8 * 1024;
    public static volatile long pauseMillis = 100;

    private PacedMedia() {
    }

    static void serve(HttpExchange exchange) throws IOException {
        final Path file = ContentServer.data(exchange.getRequestURI().getPath());
        if (!file.startsWith(ContentServer.data("/media")) || !Files.isRegularFile(file)) {
            ContentServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += CHUNK) {
                out.write(body, offset, Math.min(CHUNK, body.length - offset));
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (a cancelled download).
        }
    }
}
