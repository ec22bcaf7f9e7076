// Stand-in for the host platform: application caches by name, kept in memory.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, n -> {
            CacheFactory.Region region = new CacheFactory.Region();
            return new IAppCache() {
                @Override
                public <T> T get(String key, Class<T> type) {
                    return type.cast(region.value(key));
                }

                @Override
                public void put(String key, Object value, int timeoutSeconds) {
                    region.store(key, value, timeoutSeconds);
                }
            };
        });
    }
}
