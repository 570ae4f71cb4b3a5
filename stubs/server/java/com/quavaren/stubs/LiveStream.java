/*
 * Stand-in for the station's live stream (a SHOUTCAST/Icecast-style ICY server) and for the album
 * art search the player asks about each song. /live sends silent 128 kbps MP3 paced in real time;
 * a client that sends "Icy-MetaData: 1" gets icy-metaint and, between audio blocks, StreamTitle
 * blocks that take the titles of data/live/tracks.txt in turn. /live.pls is the playlist naming
 * it. /albumart/search?term=<artist title> answers in the iTunes Search shape with the track's
 * image from the same list.
 */
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class LiveStream {

    /** Audio bytes between two metadata blocks. */
    private static final int META_INT = 8000;
    /** One MPEG-1 Layer III frame (128 kbps, 44.1 kHz) of silence: 417 bytes, 26 ms. */
    private static final byte[] FRAME = new byte[417];
    private static final int BYTES_PER_SECOND = 16000;
    /** Audio sent at once when a client connects, as stations do so that players start quickly. */
    private static final int BURST_SECONDS = 8;
    /** Each title lasts this long in stream time. */
    private static final int SECONDS_PER_TITLE = 12;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private LiveStream() {
    }

    static void register() throws IOException {
        ContentServer.handle("/live", LiveStream::serveLive);
        ContentServer.handle("/albumart/search", LiveStream::serveAlbumArt);
    }

    /** The track list: one "Artist - Title<TAB>image link" a line; # starts a comment. */
    public static List<String[]> tracks() throws IOException {
        List<String[]> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(ContentServer.data("live/tracks.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                tracks.add(ContentServer.fill(line).split("\t"));
            }
        }
        return tracks;
    }

    private static void serveLive(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/live.pls")) {
            ContentServer.send(exchange, 200, "audio/x-scpls",
                    ContentServer.fill("[playlist]\nNumberOfEntries=1\nFile1=${base}/live\nTitle1=Relevant Radio\nLength1=-1\nVersion=2\n")
                            .getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String[]> tracks = tracks();
        boolean withMeta = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Relevant Radio");
        exchange.getResponseHeaders().set("icy-br", "128");
        if (withMeta) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        exchange.sendResponseHeaders(200, 0);
        long start = System.currentTimeMillis();
        long sent = 0;
        int frameOffset = 0;
        int lastTitle = -1;
        byte[] block = new byte[META_INT];
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                // Audio blocks follow the clock, after the first seconds sent at once.
                long due = sent * 1000 / BYTES_PER_SECOND - BURST_SECONDS * 1000 - (System.currentTimeMillis() - start);
                if (due > 0) {
                    Thread.sleep(due);
                }
                for (int i = 0; i < block.length; i++) {
                    block[i] = FRAME[frameOffset];
                    frameOffset = (frameOffset + 1) % FRAME.length;
                }
                out.write(block);
                sent += block.length;
                if (withMeta) {
                    // A title goes out when it changes; in between, an empty block (length 0).
                    int title = (int) (sent / BYTES_PER_SECOND / SECONDS_PER_TITLE);
                    out.write(title == lastTitle ? new byte[1] : metadata(tracks.get(title % tracks.size())[0]));
                    lastTitle = title;
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The player went away.
        } finally {
            exchange.close();
        }
    }

    /** A metadata block: its length in 16-byte units, then the text padded with NULs. */
    private static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private static void serveAlbumArt(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String term = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("term=")) {
                term = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (String[] track : tracks()) {
            // The app asks with "artist title"; the list holds "Artist - Title".
            if (track.length > 1 && track[0].replace(" - ", " ").equalsIgnoreCase(term.trim())) {
                json.append("{\"artworkUrl100\":\"").append(track[1]).append("\"}");
                break;
            }
        }
        ContentServer.send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }
}
