/*
 * Runs the response bytes through a SAX parser into the handler given at construction. It then
 * asks the subclass to read the handler into a result and delivers that result to the listener.
 */
package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.xml.XmlItemHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * A request whose XML answer is read by an XmlItemHandler, then turned into a result by the
 * subclass. Element names are matched as written, prefixes included ("media:thumbnail").
 */
public abstract class XmlRequest<T> extends Request<T> {

    private final XmlItemHandler _handler;
    private final Response.Listener<T> _listener;

    public XmlRequest(int method, String url, XmlItemHandler handler, Response.Listener<T> listener,
                      Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _handler = handler;
        _listener = listener;
    }

    protected abstract T createFromXmlHandler(XmlItemHandler handler);

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The handler holds parse state. A handler shared by requests on different network
            // threads is therefore locked across both the parse and the read-out, so another parse
            // cannot reset it in between.
            synchronized (_handler) {
                SAXParserFactory.newInstance().newSAXParser()
                        .parse(new ByteArrayInputStream(response.data), _handler);
                return Response.success(createFromXmlHandler(_handler),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (Exception e) {
            // Any failure, whether in parser setup, in the XML or in the subclass, becomes a
            // ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }
}
