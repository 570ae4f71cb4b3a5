package com.quavaren.media.volley;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.media.Song;
import com.talvetix.relevantradio.R;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up a song's album art link in a search service shaped like iTunes Search:
 * GET settings_album_art_link_format with "artist title" as its term answers
 * {"results":[{"artworkUrl100":"http…"}]}. The response is that link, or null when nothing was
 * found.
 */
public class AlbumArtLinkRequest extends Request<String> {
    private static String __linkFormat;

    private final Song _song;
    private final Response.Listener<String> _listener;

    /**
     * Reads the service's address; MediaService calls this before its first request.
     */
    public static void initialize(Context context) {
        __linkFormat = context.getString(R.string.settings_album_art_link_format);
    }

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, String.format(Locale.US, __linkFormat,
                Uri.encode((song.getArtistName() + " " + song.getTitle()).trim())), errorListener);
        _song = song;
        _listener = listener;
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JSONArray results = new JSONObject(json).getJSONArray("results");
            String link = results.length() == 0 ? null : results.getJSONObject(0).optString("artworkUrl100", null);
            return Response.success(link, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        _listener.onResponse(response);
    }
}
