/*
 * Builds a new Volley request that reports to the given success and error listeners; a loader asks
 * for one on each forced load.
 */
package com.quavaren.relevantradio.loader;

import com.android.volley.Request;
import com.android.volley.Response;

public interface RequestFactory<D> {
    Request<D> newRequest(Response.Listener<D> listener, Response.ErrorListener errorListener);
}
