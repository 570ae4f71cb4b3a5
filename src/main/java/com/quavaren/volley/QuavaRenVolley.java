/*
 * Creates request queues, one backed by OkHttp connections with a disk cache and one with Volley's
 * defaults. It also builds on first use a bitmap cache that every caller shares.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * Builds the app's Volley request queues and holds the one in-memory bitmap cache of the process.
 */
public final class QuavaRenVolley {

    private static final String CACHE_DIRECTORY = "volley";
    private static ImageLoader.ImageCache __imageCache;

    private QuavaRenVolley() {
    }

    /**
     * A started request queue whose connections go through OkHttp.
     */
    @SuppressWarnings("deprecation")
    public static RequestQueue newOkHttpRequestQueue(Context context) {
        final OkUrlFactory factory = new OkUrlFactory(new OkHttpClient());
        // Volley's URL-connection stack is kept, but each connection it opens comes from OkHttp's
        // factory.
        final HurlStack stack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                return factory.open(url);
            }
        };
        final File cacheDir = new File(context.getCacheDir(), CACHE_DIRECTORY);
        final RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(stack));
        // A queue built by hand does not run until started, whereas Volley.newRequestQueue starts
        // its own.
        queue.start();
        return queue;
    }

    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context);
    }

    /**
     * Synchronized so that concurrent first calls build one cache, not two.
     */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (__imageCache == null) {
            // One eighth of the heap limit in bytes: a 256 MB limit gives 33554432. The min keeps
            // the value inside int range.
            final int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxBytes) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Counting bytes per entry makes the limit a byte budget rather than an entry
                    // count.
                    return value.getByteCount();
                }
            };
            __imageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return __imageCache;
    }

    /**
     * The key under which Volley's ImageLoader caches a bitmap loaded with these bounds.
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        // Width 200, height 100, FIT_XY (ordinal 1) and url "a" give "#W200#H100#S1a". Any change
        // to this format stops the keys matching the loader's entries.
        return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + url;
    }
}
