/*
 * Each createDataSource call makes a fresh IcyHttpDataSource that shares the factory's client,
 * user agent, handler and metadata listener, and adds the transfer listener when one was given.
 * open sends a blocking OkHttp GET carrying ExoPlayer's headers, the user agent, Icy-MetaData and,
 * when needed, a Range. When the server answers with icy-metaint, the body is wrapped in an
 * IcyInputStream with the server's icy- headers; otherwise it is read as is. read and close then
 * work on that stream and response, reporting progress to transfer listeners through
 * BaseDataSource. Calls go open, then read, then close.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP data sources over OkHttp that ask for ICY metadata and strip it from the audio
 * (IcyInputStream), handing each stream title to the listener on the handler's thread.
 */
public class IcyHttpDataSourceFactory implements DataSource.Factory {
    private final OkHttpClient _client;
    private final String _userAgent;
    private final TransferListener _transferListener;
    private final Handler _handler;
    private final IcyInputStream.IcyMetadataListener _metadataListener;

    public IcyHttpDataSourceFactory(OkHttpClient client, String userAgent, TransferListener transferListener,
            Handler handler, IcyInputStream.IcyMetadataListener metadataListener) {
        _client = client;
        _userAgent = userAgent;
        _transferListener = transferListener;
        _handler = handler;
        _metadataListener = metadataListener;
    }

    @Override
    public DataSource createDataSource() {
        IcyHttpDataSource dataSource = new IcyHttpDataSource();
        if (_transferListener != null) {
            dataSource.addTransferListener(_transferListener);
        }
        return dataSource;
    }

    /**
     * Keeps the default empty getResponseHeaders: were icy-metaint passed on, ExoPlayer would
     * strip the metadata a second time from the already clean audio.
     */
    private class IcyHttpDataSource extends BaseDataSource {
        private Response _response;
        private InputStream _stream;
        private boolean _opened;

        IcyHttpDataSource() {
            // true marks the source as a network source for the transfer listeners.
            super(true);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // Must come before transferStarted so listeners see the transfer begin before bytes
            // are counted.
            transferInitializing(dataSpec);
            Request.Builder requestBuilder = new Request.Builder().url(dataSpec.uri.toString());
            for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
                requestBuilder.header(header.getKey(), header.getValue());
            }
            // header() replaces any earlier value, so these two override same-named headers copied
            // from the DataSpec.
            requestBuilder.header("User-Agent", _userAgent).header("Icy-MetaData", "1");
            // Example: position 1000 with length 500 sends "bytes=1000-1499", and position 1000
            // with an unset length sends "bytes=1000-". A whole-stream request (position 0, length
            // unset) sends no Range.
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                requestBuilder.header("Range", "bytes=" + dataSpec.position + "-"
                        + (dataSpec.length == C.LENGTH_UNSET ? "" : dataSpec.position + dataSpec.length - 1));
            }
            _response = _client.newCall(requestBuilder.build()).execute();
            if (!_response.isSuccessful()) {
                // The code is read before close, which nulls _response. _opened is still false
                // here, so close does not call transferEnded.
                int code = _response.code();
                close();
                throw new IOException("HTTP " + code + " from " + dataSpec.uri);
            }
            String metaInt = _response.header("icy-metaint");
            if (metaInt == null) {
                _stream = _response.body().byteStream();
            } else {
                Map<String, String> icyHeaders = new HashMap<>();
                for (String name : _response.headers().names()) {
                    // Names are matched lower-cased because servers differ in case, but values are
                    // looked up and stored under the server's own spelling.
                    if (name.toLowerCase(Locale.US).startsWith("icy-")) {
                        icyHeaders.put(name, _response.header(name));
                    }
                }
                // The trimmed header value must be a decimal integer; otherwise parseInt throws
                // NumberFormatException.
                _stream = new IcyInputStream(_response.body().byteStream(), Integer.parseInt(metaInt.trim()),
                        icyHeaders, _handler, _metadataListener);
            }
            // Tells close whether transferEnded is owed, so a failed open never ends a transfer
            // that was never started.
            _opened = true;
            transferStarted(dataSpec);
            // The length of an ICY body counts metadata too, so it is left unknown.
            return metaInt == null ? _response.body().contentLength() : C.LENGTH_UNSET;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // A zero-length request returns 0 without touching the stream.
            if (length == 0) {
                return 0;
            }
            int read = _stream.read(buffer, offset, length);
            // ExoPlayer expects its own end-of-input constant rather than the stream's -1.
            if (read < 0) {
                return C.RESULT_END_OF_INPUT;
            }
            // Only real byte counts reach the listeners; the ICY metadata bytes stripped by
            // IcyInputStream are never counted.
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            // OkHttp's response request holds the URL after redirects, so this is the address
            // actually read.
            return _response == null ? null : Uri.parse(_response.request().url().toString());
        }

        @Override
        public void close() {
            // Closing the response releases its body and connection. Nulling the fields makes a
            // second close do nothing here.
            if (_response != null) {
                _response.close();
                _response = null;
                _stream = null;
            }
            if (_opened) {
                _opened = false;
                transferEnded();
            }
        }
    }
}
