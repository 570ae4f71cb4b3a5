package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Something that hands out the shared Volley request queue and image loader.
 */
public interface VolleyProvider {

    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();
}
