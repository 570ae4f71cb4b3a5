/*
 * Sends an optional JSON object body and parses the answer as a JSON object, leaving the subclass
 * to build the typed result. The answer bytes are decoded with the charset named in the response
 * headers, falling back to PROTOCOL_CHARSET, and the result is cached per the response's cache
 * headers.
 */
package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * A request whose JSON object answer is turned into a result by the subclass.
 */
public abstract class JsonObjectRequest<T> extends JsonRequest<T> {

    public JsonObjectRequest(int method, String url, JSONObject body, Response.Listener<T> listener,
                             Response.ErrorListener errorListener) {
        // A null body sends no body text at all.
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    protected abstract T createFromJsonObject(JSONObject response) throws JSONException;

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            final String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(createFromJsonObject(new JSONObject(json)),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // An unknown charset, malformed JSON or a JSONException thrown by the subclass all end
            // here as a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}
