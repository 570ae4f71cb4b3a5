/*
 * Runs a local HTTP server that sends an ICY stream with metadata after every 4 bytes of audio,
 * but only when the request asks for it. The test reads the stream through a data source from
 * IcyHttpDataSourceFactory in 3-byte chunks. It checks that only audio comes out and that each
 * stream title reaches the listener, in order. The listener is called through a main-looper
 * Handler, so the looper is idled before the collected titles are checked.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * An ICY stream read through the data source MediaService gives ExoPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class IcyHttpDataSourceTest {

    private HttpServer _server;

    @After
    public void tearDown() {
        _server.stop(0);
    }

    @Test
    public void metadataIsTakenOutOfTheAudioAndEachTitleReachesTheListener() throws Exception {
        final byte[] body = icyBody();
        // Port 0 lets the system pick a free port, which is read back from getAddress when
        // building the URL.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/live", exchange -> {
            // Like a real server, metadata is interleaved only for clients that ask for it.
            if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                // An interval of 4 matches the layout that icyBody writes.
                exchange.getResponseHeaders().add("icy-metaint", "4");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
        final List<String> titles = new ArrayList<>();
        DataSource source = new IcyHttpDataSourceFactory(new OkHttpClient(), "test", null,
                new Handler(Looper.getMainLooper()), (meta, headers) -> titles.add(meta)).createDataSource();

        source.open(new DataSpec(Uri.parse("http://127.0.0.1:" + _server.getAddress().getPort() + "/live")));
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // A 3-byte buffer is smaller than a 4-byte audio block, so reads have to cross metadata
        // boundaries mid-block.
        byte[] buffer = new byte[3];
        for (int read; (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
            audio.write(buffer, 0, read);
        }
        // ExoPlayer would strip the metadata again if it saw the interval.
        assertFalse(source.getResponseHeaders().containsKey("icy-metaint"));
        source.close();
        // Runs the listener calls posted to the main looper; without this, titles would still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();

        // Fourteen bytes of audio, 4+4+4+2, with all three metadata sections removed, including
        // the empty one.
        assertEquals("AAAABBBBCCCCDD", new String(audio.toByteArray(), StandardCharsets.US_ASCII));
        // The apostrophe inside the first title stays part of it, and the zero-length section
        // after BBBB adds no title.
        assertEquals(Arrays.asList("Artist - It's Title", "Next - Song"), titles);
    }

    /** Audio in blocks of 4, each followed by a length byte and that many 16-byte blocks of metadata. */
    private static byte[] icyBody() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("AAAA".getBytes(StandardCharsets.US_ASCII));
        writeMetadata(out, "StreamTitle='Artist - It's Title';StreamUrl='';");
        out.write("BBBB".getBytes(StandardCharsets.US_ASCII));
        // A length byte of 0 means this slot carries no metadata.
        out.write(0);
        out.write("CCCC".getBytes(StandardCharsets.US_ASCII));
        writeMetadata(out, "StreamTitle='Next - Song';");
        out.write("DD".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private static void writeMetadata(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Rounds the byte count up to whole 16-byte blocks: a 25-byte text gives (25+15)/16 = 2
        // blocks, so 32 bytes with 7 bytes of zero padding.
        int blocks = (bytes.length + 15) / 16;
        // write(int) keeps only the low byte, so the length byte is right only for up to 255
        // blocks.
        out.write(blocks);
        out.write(Arrays.copyOf(bytes, blocks * 16), 0, blocks * 16);
    }
}
