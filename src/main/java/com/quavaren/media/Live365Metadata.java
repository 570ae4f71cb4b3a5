/*
 * Holds one now-playing answer of the metadata feed and the Volley GET request that fetches it.
 * Live365MetadataRequest decodes the body with the charset named in its headers (UTF-8 by
 * default), parses it as a JSON object and builds a Live365Metadata from it, then hands the result
 * to the listener. An undecodable or non-JSON body becomes a ParseError for the error listener,
 * and the response's cache headers go to Volley's cache.
 */
package com.quavaren.media;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The now-playing answer of the custom metadata feed (mediaplayer_custom_meta_feed_format):
 * {"artist":"…","title":"…","album_art":"http…","refresh":30}, refresh being the seconds until the
 * next poll (30 when absent).
 */
public class Live365Metadata {
    private final String _artist;
    private final String _title;
    private final String _albumArtLink;
    private final int _refresh;

    /**
     * optString without a fallback gives "" for a missing artist or title, so those getters never
     * return null. The album art link has a null fallback, so a missing link reads as null.
     * Refresh is also 30 when the value cannot be read as a number.
     */
    Live365Metadata(JSONObject json) {
        _artist = json.optString("artist");
        _title = json.optString("title");
        _albumArtLink = json.optString("album_art", null);
        _refresh = json.optInt("refresh", 30);
    }

    public String getArtist() {
        return _artist;
    }

    public String getTitle() {
        return _title;
    }

    public String getAlbumArtLink() {
        return _albumArtLink;
    }

    public int getRefresh() {
        return _refresh;
    }

    public static class Live365MetadataRequest extends Request<Live365Metadata> {
        private final Response.Listener<Live365Metadata> _listener;

        public Live365MetadataRequest(String url, Response.Listener<Live365Metadata> listener,
                Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            _listener = listener;
        }

        @Override
        protected Response<Live365Metadata> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset from Content-Type wins; UTF-8 is used only when the headers name
                // none.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(new Live365Metadata(new JSONObject(json)),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                // new JSONObject throws JSONException when the body is not a JSON object, so
                // malformed feeds end here.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(Live365Metadata response) {
            _listener.onResponse(response);
        }
    }
}
