// Stand-in for the host platform: the high-availability policy of a cache region (nothing to choose in memory).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
