/*
 * Provides a read-through cache helper over Cache. The caller's CacheDataLoader turns a stored
 * entry into a value. A missing or rejected entry is reloaded by the loader and written back. The
 * loader returns the result and the entry to store together as a ResultAndCache.
 */
package com.pop.android.cache;

import com.cyrenex.android.cache.Cache;
import com.cyrenex.android.cache.ChocolateCache;

public final class CacheHelper {

    private CacheHelper() {
    }

    /**
     * Reads url from the cache. On a miss, or when buildData rejects the entry, it reloads via the
     * loader and rewrites the cache at level cacheType (Cache.TRAVELERS_CACHE or INHABITANTS_CACHE).
     */
    public static <V> V getOrLoad(String url, int cacheType, CacheDataLoader<V> dataLoader)
            throws Exception {
        ChocolateCache.CacheObject cacheObject = Cache.read(url);
        V value = null;
        if (cacheObject == null) { //文件不存在
            // On a miss the loader gets no old entry. If it returns null, nothing is written and
            // null is returned.
            ResultAndCache<V> resultAndCacheObject = dataLoader.loadAndBuildCache(url, null);
            if (resultAndCacheObject != null) {
                cacheObject = resultAndCacheObject.cacheObject;
                value = resultAndCacheObject.result;
                Cache.write(url, cacheObject.mData, cacheObject.mDescription,
                        cacheType);
            }
        } else { //文件存在
            value = dataLoader.buildData(cacheObject);
            if (value == null) {  // cache invalid
                // A null from buildData means the entry is invalid. The entry is removed before
                // reloading, so a null from the loader leaves url uncached and returns null.
                Cache.remove(url, cacheType);
                // The rejected entry is still handed to the loader as oldCache.
                ResultAndCache<V> resultAndCacheObject = dataLoader.loadAndBuildCache(url, cacheObject);
                if (resultAndCacheObject != null) {
                    cacheObject = resultAndCacheObject.cacheObject;
                    value = resultAndCacheObject.result;
                    Cache.write(url, cacheObject.mData, cacheObject.mDescription,
                            cacheType);
                }
            }
        }
        return value;
    }

    public interface CacheDataLoader<V> {

        ResultAndCache<V> loadAndBuildCache(String url, ChocolateCache.CacheObject oldCache) throws Exception;

        V buildData(ChocolateCache.CacheObject cacheObject);
    }

    public static class ResultAndCache<V> {

        public ChocolateCache.CacheObject cacheObject;
        public V result;
    }
}
