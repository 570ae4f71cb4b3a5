/*
 * Makes a PlaylistHttpDataSource that fetches playlists with the shared client and user agent.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.OkHttpClient;

/**
 * Makes PlaylistHttpDataSources that play the playlist's stream through the upstream factory's
 * sources.
 */
public class PlaylistHttpDataSourceFactory implements DataSource.Factory {
    private final OkHttpClient _client;
    private final String _userAgent;
    private final DataSource.Factory _upstreamFactory;

    public PlaylistHttpDataSourceFactory(OkHttpClient client, String userAgent, DataSource.Factory upstreamFactory) {
        _client = client;
        _userAgent = userAgent;
        _upstreamFactory = upstreamFactory;
    }

    @Override
    public DataSource createDataSource() {
        // Each call takes a fresh upstream source from the wrapped factory, so sources never share
        // a connection.
        return new PlaylistHttpDataSource(_client, _userAgent, _upstreamFactory.createDataSource());
    }
}
