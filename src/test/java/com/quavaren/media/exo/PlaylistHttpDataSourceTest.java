/*
 * Serves a PLS playlist, an M3U playlist and a small audio body from a local HTTP server. The
 * tests check that a data source from PlaylistHttpDataSourceFactory, wrapping an ICY factory,
 * opens a playlist URL and reads the audio of the stream the playlist names. They also check which
 * names inferIsPlaylist treats as playlists. The server and its three paths are set up before each
 * test and stopped after it.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Playlists resolved to their stream the way MediaService's playlist factory does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistHttpDataSourceTest {

    private HttpServer _server;
    private String _base;

    @Before
    public void setUp() throws Exception {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        // The PLS entry is an absolute URL on this same server, so the base must be known before
        // serving.
        serve("/radio/live.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + _base + "/radio/stream\nTitle1=Live\n");
        // The M3U entry is the bare name "stream", which reaches the audio only when resolved
        // against the playlist's own path, giving /radio/stream.
        serve("/radio/live.m3u", "#EXTM3U\n\n#EXTINF:-1,Live\nstream\n");
        serve("/radio/stream", "AUDIO");
        _server.start();
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    @Test
    public void plsPlaysItsFirstFile() throws Exception {
        assertEquals("AUDIO", readThroughPlaylist("/radio/live.pls"));
    }

    @Test
    public void m3uPlaysItsFirstEntryResolvedAgainstThePlaylist() throws Exception {
        assertEquals("AUDIO", readThroughPlaylist("/radio/live.m3u"));
    }

    @Test
    public void onlyPlsAndM3uCountAsPlaylistsNotHls() {
        // Case is ignored, .m3u8 does not count, and null gives false rather than throwing.
        assertTrue(PlaylistHttpDataSource.inferIsPlaylist("live.PLS"));
        assertTrue(PlaylistHttpDataSource.inferIsPlaylist("live.m3u"));
        assertFalse(PlaylistHttpDataSource.inferIsPlaylist("live.m3u8"));
        assertFalse(PlaylistHttpDataSource.inferIsPlaylist(null));
    }

    private String readThroughPlaylist(String path) throws Exception {
        OkHttpClient client = new OkHttpClient();
        IcyHttpDataSourceFactory icyFactory = new IcyHttpDataSourceFactory(client, "test", null,
                new Handler(Looper.getMainLooper()), (meta, headers) -> { });
        DataSource source = new PlaylistHttpDataSourceFactory(client, "test", icyFactory).createDataSource();
        source.open(new DataSpec(Uri.parse(_base + path)));
        byte[] buffer = new byte[16];
        // A single read is taken; the test relies on it returning all five bytes of AUDIO at once,
        // and read is the count actually returned.
        int read = source.read(buffer, 0, buffer.length);
        source.close();
        return new String(buffer, 0, read, StandardCharsets.US_ASCII);
    }

    private void serve(String path, String text) {
        // The body is encoded once, and each request to the path gets the same bytes with their
        // exact length.
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        _server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
