/*
 * open downloads the playlist with its own blocking OkHttp request, picks the stream URL and opens
 * the upstream source on the DataSpec with that URI. read, getUri, close and transfer listeners
 * all go straight to the upstream, so transfer reporting covers the stream and not the playlist
 * fetch. The format is chosen by the URI path: only .pls is told apart, and anything else is read
 * line by line as .m3u.
 */
package com.quavaren.media.exo;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a .pls or .m3u playlist and plays its first entry (File1= of a .pls, the first line
 * that is not a comment of an .m3u) through the upstream data source.
 */
public class PlaylistHttpDataSource implements DataSource {
    private final OkHttpClient _client;
    private final String _userAgent;
    private final DataSource _upstream;

    public PlaylistHttpDataSource(OkHttpClient client, String userAgent, DataSource upstream) {
        _client = client;
        _userAgent = userAgent;
        _upstream = upstream;
    }

    /**
     * True for .pls and .m3u names; .m3u8 is HLS, which ExoPlayer reads itself.
     */
    public static boolean inferIsPlaylist(String fileName) {
        if (fileName == null) {
            return false;
        }
        // Locale.US keeps lower-casing free of locale rules, such as the Turkish dotted i.
        String name = fileName.toLowerCase(Locale.US);
        return name.endsWith(".pls") || name.endsWith(".m3u");
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        _upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String path = dataSpec.uri.getPath();
        boolean isPls = path != null && path.toLowerCase(Locale.US).endsWith(".pls");
        Request request = new Request.Builder().url(dataSpec.uri.toString()).header("User-Agent", _userAgent).build();
        HttpUrl streamUrl = null;
        // try-with-resources closes the playlist response on success, on an HTTP error and on a
        // parse failure alike.
        try (Response response = _client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + dataSpec.uri);
            }
            // Splitting on "\n" leaves a "\r" on CRLF lines, which trim removes.
            for (String line : response.body().string().split("\n")) {
                line = line.trim();
                if (isPls ? line.startsWith("File1=") : line.length() > 0 && !line.startsWith("#")) {
                    // Relative entries are resolved against the playlist's address.
                    streamUrl = response.request().url().resolve(isPls ? line.substring(6) : line);
                    // Only the first match is used, so File2= and later .m3u entries are never
                    // tried.
                    break;
                }
            }
        }
        // An empty playlist, or one holding only comments, ends here before the upstream is
        // touched.
        if (streamUrl == null) {
            throw new IOException("No stream in playlist " + dataSpec.uri);
        }
        // withUri keeps the position, length and headers of the original DataSpec for the stream
        // request.
        return _upstream.open(dataSpec.withUri(Uri.parse(streamUrl.toString())));
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return _upstream.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return _upstream.getUri();
    }

    @Override
    public void close() throws IOException {
        _upstream.close();
    }
}
