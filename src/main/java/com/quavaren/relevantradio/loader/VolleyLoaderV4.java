/*
 * Runs a Volley request as an androidx Loader, with an optional cache held by the application
 * object. Starting delivers the held response or a fresh cache entry, and only when neither exists
 * does it build a new request through the factory, cancelling any earlier one. Success stores the
 * response, caches it and delivers it; failure clears it and delivers null. clearCache drops only
 * the named cache entry and keeps the held response, so a restart still redelivers that response
 * until a new load replaces it.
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
public class VolleyLoaderV4<D> extends Loader<D>
        implements Response.Listener<D>, Response.ErrorListener {

    private final RequestQueue _requestQueue;
    private final RequestFactory<D> _requestFactory;
    private final String _cacheName;
    private final long _cacheAge;
    private final LoaderCacheProvider _cacheProvider;

    private Request<D> _request;
    private D _response;

    public VolleyLoaderV4(Context context,
                          RequestQueue requestQueue,
                          RequestFactory<D> requestFactory) {
        this(context, requestQueue, requestFactory, null, 0L);
    }

    public VolleyLoaderV4(Context context,
                          RequestQueue requestQueue,
                          RequestFactory<D> requestFactory,
                          String cacheName,
                          long cacheAge) {
        super(context);
        _requestQueue = requestQueue;
        _requestFactory = requestFactory;
        _cacheName = cacheName;
        _cacheAge = cacheAge;
        // The cache is used only with a non-null name, an age above zero and an application object
        // that implements LoaderCacheProvider. The three-argument constructor passes null and 0,
        // so it always runs without a cache.
        _cacheProvider = cacheName != null && cacheAge > 0L &&
                context.getApplicationContext() instanceof LoaderCacheProvider ?
                (LoaderCacheProvider)context.getApplicationContext() :
                null;
    }

    public void clearCache() {
        if (_cacheProvider != null) {
            // Does nothing when caching is off, because the provider is null then.
            _cacheProvider.cacheClean(_cacheName);
        }
    }

    @Override
    protected void onStartLoading() {
        // The cache is read only when nothing is held yet. A null result from it, whether missing
        // or expired, goes on to forceLoad.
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
        // The earlier request is cancelled so it cannot deliver after the newer one.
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
        // Clearing the held response makes the next start go back to the cache or network.
        _response = null;
        deliverResult(_response);
    }

    @Override
    public void onResponse(D response) {
        _request = null;
        _response = response;
        if (_cacheProvider != null) {
            // The cache is refreshed before delivery, so a later loader that shares this name can
            // get this response without sending a request.
            _cacheProvider.cachePut(_cacheName, response);
        }
        deliverResult(_response);
    }
}
