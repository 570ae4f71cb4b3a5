package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageLoader over the given in-memory image cache.
 */
public class CacheImageLoader extends ImageLoader {

    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
