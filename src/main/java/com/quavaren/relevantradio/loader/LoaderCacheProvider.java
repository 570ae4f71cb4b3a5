/*
 * Lets loaders read, store and drop named cached results without knowing how the cache holds them.
 */
package com.quavaren.relevantradio.loader;

public interface LoaderCacheProvider {
    <T> T cacheGet(String cacheEntryName, long maxAge);
    void cachePut(String cacheEntryName, Object data);
    void cacheClean(String cacheEntryName);
}
