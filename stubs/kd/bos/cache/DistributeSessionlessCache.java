// Stand-in for the host platform: a shared cache region of text values and text sets, with timeouts in seconds.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    String get(String key);

    void put(String key, String value, int timeoutSeconds);

    void addToSet(String key, String[] values, int timeoutSeconds);
}
