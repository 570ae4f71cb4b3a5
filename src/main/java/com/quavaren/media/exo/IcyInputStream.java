package com.quavaren.media.exo;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads an ICY (SHOUTCAST/Icecast) body: after every metaInt audio bytes comes one length byte L
 * and L × 16 bytes of metadata such as "StreamTitle='Artist - Title';StreamUrl='';". Only the
 * audio is returned; each StreamTitle value goes to the listener on the handler's thread.
 */
public class IcyInputStream extends FilterInputStream {
    private static final String TITLE_START = "StreamTitle='";

    public interface IcyMetadataListener {
        void onMetadataReceived(String meta, Map<String, String> headers);
    }

    private final int _metaInt;
    private final Map<String, String> _headers;
    private final Handler _handler;
    private final IcyMetadataListener _listener;
    private int _audioLeft;

    public IcyInputStream(InputStream in, int metaInt, Map<String, String> headers, Handler handler,
            IcyMetadataListener listener) {
        super(in);
        _metaInt = metaInt;
        _headers = headers;
        _handler = handler;
        _listener = listener;
        _audioLeft = metaInt;
    }

    @Override
    public int read() throws IOException {
        byte[] buffer = new byte[1];
        return read(buffer, 0, 1) < 0 ? -1 : buffer[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (_audioLeft == 0) {
            if (!readMetadata()) {
                return -1;
            }
            _audioLeft = _metaInt;
        }
        int read = in.read(buffer, offset, Math.min(length, _audioLeft));
        if (read > 0) {
            _audioLeft -= read;
        }
        return read;
    }

    /**
     * Returns false at the end of the stream.
     */
    private boolean readMetadata() throws IOException {
        int size = in.read();
        if (size < 0) {
            return false;
        }
        byte[] meta = new byte[size * 16];
        new DataInputStream(in).readFully(meta);
        String text = new String(meta, "UTF-8");
        int start = text.indexOf(TITLE_START);
        if (start >= 0) {
            start += TITLE_START.length();
            int end = text.indexOf("';", start);
            if (end < 0) {
                // The block may end with the closing quote and NUL padding.
                end = Math.max(start, text.lastIndexOf('\''));
            }
            final String title = text.substring(start, end);
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _listener.onMetadataReceived(title, _headers);
                }
            });
        }
        return true;
    }
}
