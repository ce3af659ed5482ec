// Stand-in of the platform's distributed (Redis) cache: string values by key, one map per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private static final Map<String, DistributeCache> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static DistributeCache getCache(String region) {
        return REGIONS.computeIfAbsent(region, k -> new DistributeCache());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String... keys) {
        for (String key : keys) {
            values.remove(key);
        }
    }
}
