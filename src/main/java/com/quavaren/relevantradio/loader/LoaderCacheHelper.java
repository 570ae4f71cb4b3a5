/*
 * Keeps an in-memory map from entry name to a value stamped with the wall-clock time it was
 * stored, so loaders can reuse a result until it is older than the age they ask for. A read
 * measures that age and removes a stale entry as soon as it is found. Storing null removes the
 * entry instead of keeping it.
 */
package com.quavaren.relevantradio.loader;

import android.util.Log;

import androidx.collection.SimpleArrayMap;

public class LoaderCacheHelper implements LoaderCacheProvider {

    private static final String TAG = LoaderCacheHelper.class.getSimpleName();

    private SimpleArrayMap<String, CacheEntry> _cache = new SimpleArrayMap<>();

    @Override
    public <T> T cacheGet(String cacheEntryName, long maxAge) {
        CacheEntry entry = _cache.get(cacheEntryName);
        if (entry != null) {
            long age = System.currentTimeMillis() - entry.createdAt;
            // The check is strictly greater than: with maxAge 60000, an entry exactly 60000 ms old
            // still hits, while one 60001 ms old is removed and returned as null.
            if (age > maxAge) {
                Log.d(TAG, "Cache Hit - Expired - " + cacheEntryName);
                _cache.remove(cacheEntryName);
                return null;
            }
            Log.d(TAG, "Cache Hit - " + cacheEntryName);
            //noinspection unchecked
            return (T)entry.data;
        }
        Log.d(TAG, "Cache Miss - " + cacheEntryName);
        return null;
    }

    @Override
    public void cachePut(String cacheEntryName, Object data) {
        if (data == null) {
            _cache.remove(cacheEntryName);
        } else {
            // Putting under an existing name replaces the entry, so its age starts again from
            // zero.
            _cache.put(cacheEntryName, new CacheEntry(data));
        }
    }

    @Override
    public void cacheClean(String cacheEntryName) {
        _cache.remove(cacheEntryName);
    }

    public void clear() {
        _cache.clear();
    }

    private static class CacheEntry {
        final Object data;
        final Long createdAt;

        CacheEntry(Object data) {
            this.data = data;
            this.createdAt = System.currentTimeMillis();
        }
    }
}
