// Stand-in for the host platform: the cache factory; regions live in memory and entries expire after their timeout.
package kd.bos.cache;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, Region> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * Regions here are maps held in this JVM, not shared between servers like the platform's
     * distributed cache.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new Region());
    }

    /**
     * The HA policy argument is ignored in this stub.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    /** A region: values with their expiry time (ms). Also used by AppCache. */
    public static class Region implements DistributeSessionlessCache {
        private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

        public Object value(String key) {
            Object[] entry = entries.get(key);
            // Expired entries are removed only when they are read.
            if (entry != null && (long) entry[1] < System.currentTimeMillis()) {
                entries.remove(key);
                return null;
            }
            return entry == null ? null : entry[0];
        }

        public void store(String key, Object value, int timeoutSeconds) {
            entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }

        @Override
        public String get(String key) {
            Object value = value(key);
            return value == null ? null : value.toString();
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            store(key, value, timeoutSeconds);
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized void addToSet(String key, String[] values, int timeoutSeconds) {
            Object old = value(key);
            Set<String> set = old instanceof Set ? (Set<String>) old : new LinkedHashSet<>();
            for (String v : values) {
                set.add(v);
            }
            store(key, set, timeoutSeconds);
        }
    }
}
