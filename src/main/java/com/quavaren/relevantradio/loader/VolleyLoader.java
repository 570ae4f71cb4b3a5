/*
 * Runs a Volley request as an androidx Loader, optionally backed by an application-level cache. On
 * start it delivers the response it already holds, or a cached one that is still fresh, and sends
 * a request only when neither exists. Each forced load cancels any request in flight and gets a
 * new one from the factory, with this loader as both listeners. A response is kept, cached and
 * delivered. An error clears the held result and delivers null. Stop, cancel, abandon and reset
 * all cancel the pending request.
 */
package com.quavaren.relevantradio.loader;

import android.content.Context;

import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Loader for some Request<D> objects.
 */
public class VolleyLoader<D> extends Loader<D>
        implements Response.Listener<D>, Response.ErrorListener {

    private final RequestQueue _requestQueue;
    private final RequestFactory<D> _requestFactory;
    private final String _cacheName;
    private final long _cacheAge;
    private final LoaderCacheProvider _cacheProvider;

    private Request<D> _request;
    private D _response;

    public VolleyLoader(Context context,
                        RequestQueue requestQueue,
                        RequestFactory<D> requestFactory) {
        this(context, requestQueue, requestFactory, null, 0L);
    }

    public VolleyLoader(Context context,
                        RequestQueue requestQueue,
                        RequestFactory<D> requestFactory,
                        String cacheName,
                        long cacheAge) {
        super(context);
        _requestQueue = requestQueue;
        _requestFactory = requestFactory;
        _cacheName = cacheName;
        _cacheAge = cacheAge;
        // Caching is on only when a name and a positive age are given and the application object
        // itself implements LoaderCacheProvider. Otherwise the provider stays null and every cache
        // step is skipped. The three-argument constructor passes null and 0, so it never caches.
        _cacheProvider = cacheName != null && cacheAge > 0L &&
                context.getApplicationContext() instanceof LoaderCacheProvider ?
                (LoaderCacheProvider)context.getApplicationContext() :
                null;
    }

    @Override
    protected void onStartLoading() {
        // A response already held is reused before the cache is asked. A missing or expired cache
        // entry comes back as null, which leads to forceLoad.
        if (_response == null && _cacheProvider != null) {
            _response = _cacheProvider.cacheGet(_cacheName, _cacheAge);
        }

        if (_response != null) {
            deliverResult(_response);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        // Cancelling the old request first means only the newest request's callbacks deliver a
        // result.
        if (_request != null) {
            _request.cancel();
        }
        _request = _requestFactory.newRequest(this, this);
        _requestQueue.add(_request);
    }

    @Override
    protected void onStopLoading() {
        if (_request != null) {
            _request.cancel();
            _request = null;
        }
    }

    @Override
    protected boolean onCancelLoad() {
        if (_request != null) {
            _request.cancel();
            _request = null;
            return true;
        }
        return false;
    }

    @Override
    protected void onAbandon() {
        onStopLoading();
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _request = null;
        // With the held response cleared, the next start checks the cache or the network again
        // instead of redelivering old data.
        _response = null;
        deliverResult(_response);
    }

    @Override
    public void onResponse(D response) {
        _request = null;
        _response = response;
        if (_cacheProvider != null) {
            _cacheProvider.cachePut(_cacheName, response);
        }
        deliverResult(_response);
    }
}
