// Stand-in for the host platform's kd.hr.hbp.common.cache.HRAppCacheImpl: a thread-safe map that hands back the object put.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCacheImpl extends HRAppCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    HRAppCacheImpl() {
    }

    /** Putting null removes the key. */
    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The object put under the key (null when absent); ClassCastException if it is not a {@code type}. */
    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
