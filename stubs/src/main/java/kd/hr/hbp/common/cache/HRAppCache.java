// Stand-in for the host platform's kd.hr.hbp.common.cache.HRAppCache: one in-memory cache per app.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class HRAppCache {

    private static final Map<String, HRAppCacheImpl> CACHES = new ConcurrentHashMap<>();

    /** The cache of the given app; the same object on every call for that app. */
    public static HRAppCache get(String app) {
        return CACHES.computeIfAbsent(app, name -> new HRAppCacheImpl());
    }

    public abstract void put(String key, Object value);

    public abstract <T> T get(String key, Class<T> type);
}
