// Stand-in for the host platform: an application cache region with timeouts in seconds.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value, int timeoutSeconds);
}
